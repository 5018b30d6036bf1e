// Stand-in under a shrunk name (unreachable merged role): androidx.core's SupportMenuItem.
package u;

public interface a_2 extends androidx.core.internal.view.SupportMenuItem {
}
