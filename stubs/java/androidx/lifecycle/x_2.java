// Plain stand-in (unreachable merged role) for androidx.lifecycle's ProcessLifecycleOwner fields.
package androidx.lifecycle;

public class x_2 {
    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public s_2 f;
}
