/*
 * Ends playback when the MediaPlayer reaches the end of the clip. It calls
 * MainActivity.stopPlayback with the same player holder, state and button that
 * PlaybackClickListener used, so completion goes through the same tear-down as a manual stop.
 */
package app.chatroom.ui;

import android.media.MediaPlayer;
import android.widget.Button;

import com.raldelor.android.MainActivity;

/**
 * Resets the playback state once the clip has played to the end.
 */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final b0.f playerHolder;

    public final b0.e_2 playbackState;

    public final Button playButton;

    public final MainActivity activity;

    public PlaybackCompletionListener(b0.f playerHolder, b0.e_2 playbackState, Button playButton, MainActivity activity) {
        super();
        this.playerHolder = playerHolder;
        this.playbackState = playbackState;
        this.playButton = playButton;
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        MainActivity.stopPlayback(playerHolder, playbackState, playButton, activity);
    }
}
