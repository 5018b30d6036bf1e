/*
 * Applies one ActionResult to an AlertDialog when run, using the activity, message view and button
 * captured at construction. A successful result is reported through MainActivity.postStatus and
 * closes the dialog. A failed one keeps the dialog open, shows the message and re-enables the
 * button for another try.
 */
package app.chatroom.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import app.update.ActionResult;
import com.raldelor.android.MainActivity;
import com.raldelor.android.R;

public final class DialogUpdateRunnable implements Runnable {
    public final AlertDialog dialog;
    public final ActionResult result;
    public final MainActivity activity;
    public final TextView messageView;
    public final Button actionButton;

    public DialogUpdateRunnable(AlertDialog alertDialog, ActionResult result, MainActivity mainActivity, TextView textView, Button button) {
        this.dialog = alertDialog;
        this.result = result;
        this.activity = mainActivity;
        this.messageView = textView;
        this.actionButton = button;
    }

    @Override
    public final void run() {
        int flags = MainActivity.DEFAULT_FLAGS;
        Dialog dialog = this.dialog;
        // A dialog that has already been closed is left alone, so the result is dropped without
        // any status or view change.
        if (dialog.isShowing()) {
            ActionResult result = this.result;
            String message = result.message;
            MainActivity mainActivity = this.activity;
            if (result.ok) {
                MainActivity.postStatus(mainActivity, message);
                dialog.dismiss();
                return;
            }
            TextView textView = this.messageView;
            textView.setText(message);
            // Visibility 0 is View.VISIBLE, which reveals the error text even if it was hidden
            // before.
            textView.setVisibility(0);
            Button button = this.actionButton;
            // The button is re-enabled and relabelled with fa_send_again so the same action can be
            // sent again.
            button.setEnabled(true);
            button.setText(mainActivity.getString(R.string.fa_send_again));
        }
    }
}
