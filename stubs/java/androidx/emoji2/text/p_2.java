// Plain stand-in (unreachable merged role) for emoji2's FontRequestMetadataLoader, a name R8 made up.
package androidx.emoji2.text;

public class p_2 {
    public final Object d = new Object();
    public o0.d_2 h;
    public fontprovider.FontRequestHelper c;
    public android.content.Context a;

    public fonts.FontEntry b() {
        return new fonts.FontEntry();
    }

    public void a() {
    }
}
