// Plain stand-in (unreachable merged role) for an unknown AndroidX runnable body.
package base;

public class Refresher {
    public static void refresh(Refresher refresher) {
    }
}
