package com.raldelor.android;

import static com.raldelor.android.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import R.DnsResolver;
import R.DnsResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The signal client's DNS: fresh answers from its cache, old ones as a fallback when a lookup
 * fails or too many run, real answers cached. The literal "127.0.0.2" always resolves to itself
 * (and no signal client of another test uses it), so a cached made-up address coming back for it
 * proves that no real lookup ran.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsResolverTest {
    private static final String LITERAL = "127.0.0.2";
    private static final String UNRESOLVABLE = "notes-backup.chatroom-test.invalid";

    private final DnsResolver dns = DnsResolver.INSTANCE;
    private final Map<String, DnsResult> cache = dns.getDnsCache();
    private final List<InetAddress> madeUp = List.of(address(192, 0, 2, 7));

    @After
    public void forget() {
        cache.remove(LITERAL);
        cache.remove(UNRESOLVABLE);
    }

    @Test
    public void freshEntriesAnswerFromTheCacheAndRealLookupsAreCached() throws Exception {
        cache.put(LITERAL, new DnsResult(madeUp, minutesAgo(1)));
        assertEquals(madeUp, dns.lookup(LITERAL));

        cache.put(LITERAL, new DnsResult(madeUp, minutesAgo(3)));
        List<InetAddress> real = List.of(address(127, 0, 0, 2));
        assertEquals(real, dns.lookup(LITERAL));
        DnsResult stored = cache.get(LITERAL);
        assertEquals(real, stored.addresses);
        assertTrue(System.currentTimeMillis() - stored.cachedAt < 60_000);
    }

    @Test
    public void oldEntriesCoverAFailedLookupForHalfAnHour() throws Exception {
        cache.put(UNRESOLVABLE, new DnsResult(madeUp, minutesAgo(29)));
        assertEquals(madeUp, dns.lookup(UNRESOLVABLE));

        cache.put(UNRESOLVABLE, new DnsResult(madeUp, minutesAgo(31)));
        assertThrows(UnknownHostException.class, () -> dns.lookup(UNRESOLVABLE));
        // a leak stays; a lookup by another test's leftover client is over in a moment
        idleUntil("failed lookups to give their permits back", () -> dns.getLookupPermits().availablePermits() == 4);
    }

    @Test
    public void withAllFourLookupsBusyOnlyAnOldEntryAnswers() throws Exception {
        Semaphore permits = dns.getLookupPermits();
        int taken = permits.drainPermits();
        try {
            cache.put(LITERAL, new DnsResult(madeUp, minutesAgo(10)));
            assertEquals(madeUp, dns.lookup(LITERAL));
            cache.put(LITERAL, new DnsResult(madeUp, minutesAgo(31)));
            assertThrows(UnknownHostException.class, () -> dns.lookup(LITERAL));
        } finally {
            permits.release(taken);
        }
    }

    private static long minutesAgo(int minutes) {
        return System.currentTimeMillis() - minutes * 60_000L;
    }

    /** An address built from its bytes: nothing is looked up or contacted. */
    private static InetAddress address(int a, int b, int c, int d) {
        try {
            return InetAddress.getByAddress(new byte[] {(byte) a, (byte) b, (byte) c, (byte) d});
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
    }
}
