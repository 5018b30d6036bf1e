// Stand-in under a made-up name for kotlin.jvm.internal.Intrinsics.areEqual.
package check;

public final class Checks {
    private Checks() {}

    public static boolean areEqual(Object first, Object second) {
        return b0.Intrinsics.areEqual(first, second);
    }
}
