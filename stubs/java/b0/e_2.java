// Stand-in under a shrunk name for kotlin.jvm.internal.Ref.BooleanRef (a = element).
package b0;

public final class e_2 {
    public boolean a;
}
