/*
 * Pairs a resolved address list with its cachedAt timestamp; both fields are set once in the
 * constructor.
 */
package R;

import java.net.InetAddress;
import java.util.List;

public final class DnsResult {
    public final List<InetAddress> addresses;
    public final long cachedAt;

    public DnsResult(List addresses, long cachedAt) {
        this.addresses = addresses;
        this.cachedAt = cachedAt;
    }
}
