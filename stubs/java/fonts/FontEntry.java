// Plain stand-in (unreachable merged role) for androidx.core's FontsContractCompat.FontInfo.
package fonts;

public class FontEntry {
    public int resultCode;
    public android.net.Uri uri;
}
