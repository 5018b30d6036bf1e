/*
 * Orders addresses so non-IPv6 entries sort before Inet6Address entries; same-family pairs compare
 * equal, so for example a mixed IPv4-IPv6 pair returns a negative result.
 */
package R;

import java.net.Inet6Address;
import java.util.Comparator;

public final class AddressFamilyComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        int firstIsV6 = (first instanceof Inet6Address ? 1 : 0);
        int secondIsV6 = (second instanceof Inet6Address ? 1 : 0);
        if (firstIsV6 == secondIsV6) {
            return 0;
        }
        return ((Comparable) Integer.valueOf(firstIsV6)).compareTo((Comparable) Integer.valueOf(secondIsV6));
    }
}
