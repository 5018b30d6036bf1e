// Stand-in under a shrunk name (unreachable merged role): androidx.collection.SimpleArrayMap.
package l;

import androidx.collection.SimpleArrayMap;

public class k_2 extends SimpleArrayMap {
    public k_2(int capacity) {
        super(capacity);
    }
}
