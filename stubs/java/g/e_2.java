// Stand-in under a shrunk name (unreachable merged role): appcompat's SupportActionModeWrapper
// (b = the wrapped mode).
package g;

import android.content.Context;

import androidx.appcompat.view.SupportActionModeWrapper;

public class e_2 extends SupportActionModeWrapper {
    public final a_2 b;

    public e_2(Context context, a_2 mode) {
        super(context, mode);
        this.b = mode;
    }
}
