// Plain stand-in (unreachable merged role) for emoji2's TypefaceEmojiRasterizer, a name R8 made up.
package androidx.emoji2.text;

public class u_2 {
    public u_2(app.mesh.OfferSdpObserver repo, int index) {
    }

    public E.c_2 c() {
        return new E.c_2();
    }

    public int b() {
        return 0;
    }
}
