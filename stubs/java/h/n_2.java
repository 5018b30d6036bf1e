// Stand-in under a shrunk name (unreachable merged role): a support menu (appcompat's MenuBuilder).
package h;

public interface n_2 extends androidx.core.internal.view.SupportMenu {
}
