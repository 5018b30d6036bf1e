// Stand-in under a shrunk name for kotlin.jvm.internal.Intrinsics (second copy R8 kept).
package b0;

public final class c_2 {
    private c_2() {}

    /** checkNotNullParameter */
    public static void e(Object value, String name) {
        Intrinsics.e(value, name);
    }

    /** checkNotNullExpressionValue */
    public static void d(Object value, String expression) {
        Intrinsics.d(value, expression);
    }

    /** checkNotNull */
    public static void b(Object value) {
        Intrinsics.b(value);
    }
}
