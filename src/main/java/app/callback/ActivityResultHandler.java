/*
 * Turns the boolean result of a permission request into either the start of the session or a
 * refusal dialog, whose positive button gets a listener holding both the dialog and the activity.
 */
package app.callback;

import android.app.AlertDialog;

import androidx.activity.result.ActivityResultCallback;

import app.chatroom.ui.PermissionDialogListener;

import com.raldelor.android.MainActivity;

/**
 * Result of the RECORD_AUDIO request: granted enters the room; refused explains why the
 * microphone is needed and offers the app's settings page.
 */
public final class ActivityResultHandler implements ActivityResultCallback<Boolean> {
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        MainActivity activity = this.activity;
        // A null result is handled as a refusal rather than failing on unboxing.
        if (Boolean.TRUE.equals(granted)) {
            activity.startSession();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("需要麦克风权限")
                .setMessage("语音房间要用麦克风。请到系统设置里允许麦克风权限，再回来进入。")
                .setPositiveButton("去设置", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        // getButton returns a button only once show() has built the dialog, so the listener is set
        // afterwards; it replaces the dialog's own click handling for that button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PermissionDialogListener(dialog, activity));
    }
}
