// Stand-in under a made-up name for kotlin.collections.CollectionsKt.listOf(element).
package std;

import java.util.List;

public final class ListFactory {
    private ListFactory() {}

    public static List listOf(Object element) {
        return kotlin.collections.CollectionsKt.listOf(element);
    }
}
