// Plain stand-in (unreachable merged role) for androidx.core's TypefaceCompat implementation holder.
package typeface;

public class TypefaceFactory {
    public static o0.d_2 impl;
}
