/*
 * Handles the buttons of a permission dialog. The constructor overload sets the mode: (dialog,
 * activity) gives mode 0, and (activity, dialog) gives mode 1. Mode 0 dismisses the dialog and
 * opens this app's system details screen. Mode 1 closes and clears the activity's keepAlive
 * handle, then dismisses the dialog.
 */
package app.chatroom.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.raldelor.android.MainActivity;

import app.update.Closeable;

public final class PermissionDialogListener implements View.OnClickListener {

    public final int mode;

    public final AlertDialog dialog;

    public final MainActivity activity;

    public PermissionDialogListener(AlertDialog alertDialog, MainActivity mainActivity) {
        this.mode = 0;
        this.dialog = alertDialog;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        MainActivity this_$this = this.activity;
        switch (this.mode) {
            case 0:
                // The dialog is dismissed before the settings screen starts, so it is gone even if
                // the launch fails.
                dialog.dismiss();
                try {
                    Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent2.setData(Uri.fromParts("package", this_$this.getPackageName(), null));
                    this_$this.startActivity(intent2);
                    return;
                } catch (Throwable th) {
                    MainActivity.postStatus(this_$this, "请到系统设置里手动打开麦克风权限");
                    return;
                }
            default:
                // keepAlive is closed only when it is present, and it is always set to null
                // afterwards, so a second click cannot close it twice.
                Closeable closeable = this_$this.keepAlive;
                if (closeable != null) {
                    closeable.close();
                }
                this_$this.keepAlive = null;
                dialog.dismiss();
                return;
        }
    }

    public PermissionDialogListener(MainActivity mainActivity, AlertDialog alertDialog) {
        this.mode = 1;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }
}
