// Stand-in under a shrunk name for kotlin.jvm.internal.Ref.ObjectRef (b = element); the int
// argument only picked a role in the class R8 merged it into.
package b0;

public final class f {
    public Object b;

    public f(int role) {
    }
}
