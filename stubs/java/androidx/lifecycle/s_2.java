// Plain stand-in (unreachable merged role) for androidx.lifecycle's LifecycleRegistry.
package androidx.lifecycle;

public class s_2 {
    public void d(k_2 event) {
    }
}
