// Plain stand-in (unreachable merged role) for emoji2's flatbuffer MetadataList, a name R8 made up.
package E;

public class b {
    public int a;
    public Object d;

    public int a(int vtableOffset) {
        return 0;
    }
}
