// Stand-in under a shrunk name (unreachable merged role): appcompat's support ActionMode.
package g;

public abstract class a_2 extends androidx.appcompat.view.ActionMode {
}
