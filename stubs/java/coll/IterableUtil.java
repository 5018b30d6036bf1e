// Stand-in under a made-up name for kotlin.collections' collectionSizeOrDefault(10).
package coll;

import java.util.Collection;

public final class IterableUtil {
    private IterableUtil() {}

    public static int sizeOrDefault(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
