// Plain stand-in (unreachable merged role) for androidx's TraceCompat class-init read.
package trace;

public class TraceSupport {
    public static int flags;
}
