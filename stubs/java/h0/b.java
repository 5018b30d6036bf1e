// Plain stand-in (unreachable merged role) for OkHttp's internal Util constants.
package h0;

public class b {
    public static final byte[] a = new byte[0];
    public static final String g = "OkHttp";
}
