// Plain stand-in (unreachable merged role) for androidx.lifecycle's Lifecycle.Event values.
package androidx.lifecycle;

public class k_2 {
    public static final k_2 ON_PAUSE = new k_2();
    public static final k_2 ON_STOP = new k_2();
}
