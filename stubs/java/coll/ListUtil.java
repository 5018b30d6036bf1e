// Stand-in under a made-up name for kotlin.collections.CollectionsKt.toList.
package coll;

import java.util.List;

public final class ListUtil {
    private ListUtil() {}

    public static List toList(Iterable items) {
        return kotlin.collections.CollectionsKt.toList(items);
    }
}
