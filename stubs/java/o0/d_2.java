// Plain stand-in (unreachable merged roles) for a class R8 merged from several libraries: emoji2's
// loader callback (E, F), MetadataListReader.read (I), TraceCompat.beginSection (g) and the
// TypefaceCompat implementation (p).
package o0;

import android.content.Context;
import android.graphics.Typeface;

import java.nio.MappedByteBuffer;

public class d_2 {
    public static void g(String section) {
    }

    public static E.b I(MappedByteBuffer buffer) {
        return new E.b();
    }

    public void E(Throwable failure) {
    }

    public void F(app.mesh.OfferSdpObserver metadataRepo) {
    }

    public Typeface p(Context context, fonts.FontEntry[] fonts, int style) {
        return null;
    }
}
