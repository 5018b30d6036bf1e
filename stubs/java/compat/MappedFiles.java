// Plain stand-in (unreachable merged role) for androidx.core's TypefaceCompatUtil.mmap.
package compat;

import java.nio.MappedByteBuffer;

public class MappedFiles {
    public static MappedByteBuffer mmap(android.content.Context context, android.net.Uri uri) {
        return null;
    }
}
