/*
 * Turns a dialog button click into an activity action. Mode 0 dismisses the dialog and opens the
 * settings dialog. Any other mode dismisses the dialog and leaves the room.
 */
package app.chatroom.ui;

import android.content.DialogInterface;

import com.raldelor.android.MainActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {

    /**
     * Chooses the action in onClick: 0 means settings, and every other value means leave the room.
     */
    public final int mode;

    public final MainActivity activity;

    public DialogButtonListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DialogInterface dialog = dialogInterface;
        MainActivity this_$this = this.activity;
        switch (this.mode) {
            case 0:
                dialog.dismiss();
                this_$this.showSettingsDialog();
                return;
            default:
                dialog.dismiss();
                this_$this.leaveRoom();
                return;
        }
    }
}
