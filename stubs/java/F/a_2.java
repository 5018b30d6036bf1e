// Plain stand-in (unreachable merged role) for OkHttp's WebSocket connect callback (a = the socket).
package F;

public class a_2 {
    public Object a;
}
