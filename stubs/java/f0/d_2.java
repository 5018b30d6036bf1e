// Stand-in under a shrunk name for kotlin.text.StringsKt (trim, take, isBlank).
package f0;

import kotlin.text.StringsKt;

public final class d_2 {
    private d_2() {}

    /** trim */
    public static CharSequence o0(String text) {
        return StringsKt.trim((CharSequence) text);
    }

    /** take(text, count), arguments in R8's order */
    public static String n0(int count, String text) {
        return StringsKt.take(text, count);
    }

    /** isBlank */
    public static boolean g0(String text) {
        return StringsKt.isBlank(text);
    }
}
