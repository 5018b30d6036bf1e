/*
 * Runs the same MainActivity.stopPlayback tear-down when the MediaPlayer reports an error, using
 * the holders and button it shares with PlaybackClickListener.
 */
package app.chatroom.ui;

import android.media.MediaPlayer;
import android.widget.Button;

import com.raldelor.android.MainActivity;

/**
 * Same tear-down when playback fails; returning true marks the error as
 * handled.
 */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

    public final b0.f playerHolder;

    public final b0.e_2 playbackState;

    public final Button playButton;

    public final MainActivity activity;

    public PlaybackErrorListener(b0.f playerHolder, b0.e_2 playbackState, Button playButton, MainActivity activity) {
        super();
        this.playerHolder = playerHolder;
        this.playbackState = playbackState;
        this.playButton = playButton;
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        MainActivity.stopPlayback(playerHolder, playbackState, playButton, activity);
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call the
        // completion listener and stopPlayback runs once.
        return true;
    }
}
