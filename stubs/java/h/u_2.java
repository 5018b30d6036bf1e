// Stand-in under a shrunk name (unreachable merged role): appcompat's MenuItemWrapperICS.
package h;

import android.content.Context;

import androidx.appcompat.view.menu.MenuItemWrapperICS;

public class u_2 extends MenuItemWrapperICS {
    public u_2(Context context, u.a_2 item) {
        super(context, item);
    }
}
