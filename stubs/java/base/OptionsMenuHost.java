// Plain stand-in (unreachable merged role): a host whose options menu can be invalidated.
package base;

public interface OptionsMenuHost {
    void invalidateOptionsMenu();
}
