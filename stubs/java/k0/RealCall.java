// Plain stand-in (unreachable merged role) for OkHttp's internal RealCall fields.
package k0;

import java.io.IOException;

public class RealCall {
    public Client a;

    public void i(IOException e) {
    }

    /** The client the call belongs to; a is its dispatcher. */
    public static class Client {
        public app.mesh.OfferSdpObserver a;
    }
}
