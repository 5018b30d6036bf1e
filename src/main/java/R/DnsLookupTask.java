/*
 * Resolves one host name to all of its addresses on whatever thread runs this Callable, returning
 * a List.
 */
package R;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import b0.Intrinsics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public final class DnsLookupTask implements Callable {
    public final String host;

    public DnsLookupTask(String host) {
        this.host = host;
    }

    @Override
    public final Object call() throws UnknownHostException {
        InetAddress[] allByName = InetAddress.getAllByName(this.host);
        Intrinsics.d(allByName, "getAllByName(...)");
        int length = allByName.length;
        // Zero addresses give EmptyList, one gives a single-element list, and two or more are
        // copied into a new ArrayList; a resolution failure leaves call as UnknownHostException.
        if (length != 0) {
            if (length != 1) {
                return new ArrayList(Arrays.asList(allByName));
            }
            return CollectionsKt.listOf(allByName[0]);
        }
        return EmptyList.INSTANCE;
    }
}
