// Plain stand-in (unreachable merged role) for emoji2's MetadataRepo.Node, a name R8 made up.
package androidx.emoji2.text;

public class r_2 {
    public r_2(int size) {
    }

    public void a(u_2 rasterizer, int start, int end) {
    }
}
