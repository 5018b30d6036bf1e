// Plain stand-in (unreachable merged role) for emoji2's flatbuffer MetadataItem, a name R8 made up.
package E;

public class c_2 {
    public int a;
    public Object d;

    public int a(int vtableOffset) {
        return 0;
    }
}
