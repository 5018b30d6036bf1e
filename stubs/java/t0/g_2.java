// Plain stand-in (unreachable merged role) for OkHttp's internal RealWebSocket.failWebSocket.
package t0;

public class g_2 {
    public void c(Exception e) {
    }
}
