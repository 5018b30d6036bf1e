// Stand-in under a shrunk name (unreachable merged role): appcompat's MenuWrapperICS.
package h;

import android.content.Context;

import androidx.appcompat.view.menu.MenuWrapperICS;

public class C_2 extends MenuWrapperICS {
    public C_2(Context context, n_2 menu) {
        super(context, menu);
    }
}
