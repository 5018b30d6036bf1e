// Stand-in under a shrunk name for kotlin.collections.CollectionsKt.listOf(element) (z), one
// role of a class R8 merged from several libraries.
package o0;

import java.util.List;

public final class l_2 {
    private l_2() {}

    public static List z(Object element) {
        return kotlin.collections.CollectionsKt.listOf(element);
    }
}
