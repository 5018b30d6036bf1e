// Stand-in under a shrunk name for kotlin.collections.CollectionsKt (O = toList).
package U;

import java.util.List;

public final class i_2 {
    private i_2() {}

    public static List O(Iterable items) {
        return kotlin.collections.CollectionsKt.toList(items);
    }
}
