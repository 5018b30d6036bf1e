/*
 * On dialog dismissal it discards any live AudioRecorder held in activity.keepAlive and clears
 * that field, stops playback, then deletes the recorded clip's file if there is one.
 */
package app.chatroom.ui;

import android.content.DialogInterface;
import android.widget.Button;

import app.update.AudioClip;
import app.update.AudioRecorder;

import com.raldelor.android.MainActivity;

/**
 * Tears the recorder down when the dialog is dismissed: discards a live
 * recording, stops the playback and deletes the recorded clip's temp file.
 */
public final class RecorderDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;

    public final b0.f resultHolder;

    public final b0.f playerHolder;

    public final b0.e_2 playbackState;

    public final Button playButton;

    public RecorderDismissListener(Button playButton, b0.e_2 playbackState, b0.f resultHolder, b0.f playerHolder, MainActivity activity) {
        super();
        this.activity = activity;
        this.resultHolder = resultHolder;
        this.playerHolder = playerHolder;
        this.playbackState = playbackState;
        this.playButton = playButton;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        AudioRecorder keep = activity.keepAlive;
        if (keep != null) {
            keep.discard();
        }
        // Cleared right after the discard so a later dialog starts with no recorder held.
        activity.keepAlive = null;
        // Playback stops before the delete so no player is still on the file; delete failures are
        // ignored because the dialog is closing.
        MainActivity.stopPlayback(playerHolder, playbackState, playButton, activity);
        if (resultHolder.b != null) {
            AudioClip clip = (AudioClip) resultHolder.b;
            try {
                if (clip.file != null) {
                    clip.file.delete();
                }
            } catch (Throwable t) {
            }
        }
    }
}
