// Stand-in under a made-up name for kotlin.collections.EmptyList.
package coll;

import java.util.List;

public final class EmptyItems {
    public static final List INSTANCE = kotlin.collections.CollectionsKt.emptyList();

    private EmptyItems() {}
}
