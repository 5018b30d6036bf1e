// Stand-in under a made-up name for kotlin.ranges.RangesKt.until.
package std;

import range.IntSpan;

public final class RangeUtil {
    private RangeUtil() {}

    public static IntSpan until(int from, int to) {
        return to <= from ? new IntSpan(1, 0) : new IntSpan(from, to - 1);
    }
}
