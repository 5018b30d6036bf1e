/*
 * Handles the delete tap on the playback row: it stops playback through MainActivity.stopPlayback,
 * deletes the clip's file if one is held, empties resultHolder, hides the row and clears the
 * status text. It shares resultHolder, playerHolder and playbackState with the other
 * feedback-dialog listeners, so what it clears is what they see next.
 */
package app.chatroom.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.update.AudioClip;

import com.raldelor.android.MainActivity;

/**
 * Discards the finished recording: stops any playback, deletes the temp
 * file and hides the playback row again.
 */
public final class DeleteRecordingListener implements View.OnClickListener {

    public final b0.f resultHolder;

    public final LinearLayout playbackRow;

    public final TextView statusView;

    public final b0.f playerHolder;

    public final b0.e_2 playbackState;

    public final Button playButton;

    public final MainActivity activity;

    public DeleteRecordingListener(b0.f resultHolder, LinearLayout playbackRow, TextView statusView, b0.f playerHolder, b0.e_2 playbackState, Button playButton, MainActivity activity) {
        super();
        this.resultHolder = resultHolder;
        this.playbackRow = playbackRow;
        this.statusView = statusView;
        this.playerHolder = playerHolder;
        this.playbackState = playbackState;
        this.playButton = playButton;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        b0.f resultHolder$point = resultHolder;
        // Playback is stopped before the file is deleted so the player is not left reading a
        // removed file.
        MainActivity.stopPlayback(playerHolder, playbackState, playButton, activity);
        if (resultHolder$point.b != null) {
            AudioClip clip = (AudioClip) resultHolder$point.b;
            try {
                if (clip.file != null) {
                    clip.file.delete();
                }
            } catch (Throwable t) {
            }
        }
        // Cleared even when deletion failed, so a later submit sends no audio and needs text
        // instead.
        resultHolder$point.b = null;
        playbackRow.setVisibility(View.GONE);
        statusView.setText("");
    }
}
