// Stand-in under a made-up name for kotlin.text.StringsKt.isBlank.
package text;

public final class Strings {
    private Strings() {}

    public static boolean isBlank(String text) {
        return kotlin.text.StringsKt.isBlank(text);
    }
}
