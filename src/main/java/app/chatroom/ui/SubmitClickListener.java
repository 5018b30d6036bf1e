/*
 * Validates the feedback dialog's input and hands the upload to a background task. The text from
 * messageInput, put through f0.d_2.o0, counts only when non-empty, and a clip counts when
 * resultHolder holds one. FeedbackUploader sends that same processed text.
 */
package app.chatroom.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldelor.android.MainActivity;
import com.raldelor.android.R;

/**
 * The send button. Needs text or a recording (or both). With neither, a
 * hint is shown instead; otherwise the error line is hidden, the button is
 * disabled and {@link FeedbackUploader} runs on the activity's executor.
 */
public final class SubmitClickListener implements View.OnClickListener {

    public final EditText messageInput;

    public final b0.f resultHolder;

    public final TextView statusView;

    public final Button submitButton;

    public final MainActivity activity;

    public final AlertDialog dialog;

    public SubmitClickListener(EditText messageInput, b0.f resultHolder, TextView statusView, Button submitButton, MainActivity activity, AlertDialog dialog) {
        super();
        this.messageInput = messageInput;
        this.resultHolder = resultHolder;
        this.statusView = statusView;
        this.submitButton = submitButton;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        String text = f0.d_2.o0(messageInput.getText().toString()).toString();
        b0.f resultHolder$point = resultHolder;
        TextView statusView$point = statusView;
        // Example: an empty input with no recording shows the hint and changes nothing else, while
        // a recording alone is enough to send.
        if (text.length() == 0 && resultHolder$point.b == null) {
            statusView$point.setText("写点什么或者录一段");
            statusView$point.setVisibility(View.VISIBLE);
        } else {
            Button submitButton$point = submitButton;
            // Disabling the button before queuing keeps a second tap from starting another upload
            // while this one runs.
            submitButton$point.setEnabled(false);
            MainActivity activity$point = activity;
            submitButton$point.setText(activity$point.getString(R.string.fa_sending));
            statusView$point.setVisibility(View.GONE);
            FeedbackUploader uploader = new FeedbackUploader(activity$point, text, resultHolder$point, dialog, statusView$point, submitButton$point);
            // The executor runs the upload off the main thread, where Android forbids network
            // calls.
            activity$point.executor.execute(uploader);
        }
    }
}
