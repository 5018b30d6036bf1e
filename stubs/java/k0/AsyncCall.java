// Plain stand-in (unreachable merged role) for OkHttp's internal RealCall.AsyncCall fields.
package k0;

import java.util.concurrent.atomic.AtomicInteger;

public class AsyncCall implements Runnable {
    public F.a_2 a;
    public final AtomicInteger b = new AtomicInteger();
    public RealCall c;

    @Override
    public void run() {
    }
}
