// Plain stand-in (unreachable merged role) for an R8 outline in the fragment library.
package androidx.fragment.app;

public class v_2 {
    public static void b(Object value) {
    }
}
