// Stand-in under a made-up name for kotlin.jvm.internal.Intrinsics.
package runtime;

public final class Intrinsics {
    private Intrinsics() {}

    /** areEqual */
    public static boolean a(Object first, Object second) {
        return b0.Intrinsics.areEqual(first, second);
    }

    /** checkNotNullExpressionValue */
    public static void d(Object value, String expression) {
        b0.Intrinsics.d(value, expression);
    }

    /** checkNotNullParameter */
    public static void e(Object value, String name) {
        b0.Intrinsics.e(value, name);
    }

    /** throwUninitializedPropertyAccessException */
    public static void h(String property) {
        b0.Intrinsics.h(property);
    }
}
