package app.chatroom.ui;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;

import app.update.AudioClip;

import com.raldelor.android.MainActivity;
import com.raldelor.android.R;

/**
 * Plays the finished clip back from its cache file, or stops the playback
 * when it is already running. {@link PlaybackCompletionListener} and
 * {@link PlaybackErrorListener} reset the state when playback ends.
 */
public final class PlaybackClickListener implements View.OnClickListener {

    public final b0.e_2 playbackState;

    public final b0.f resultHolder;

    public final b0.f playerHolder;

    public final Button playButton;

    public final MainActivity activity;

    public PlaybackClickListener(Button playButton, b0.e_2 playbackState, b0.f resultHolder, b0.f playerHolder, MainActivity activity) {
        super();
        this.playbackState = playbackState;
        this.resultHolder = resultHolder;
        this.playerHolder = playerHolder;
        this.playButton = playButton;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        b0.f playerHolder$point = playerHolder;
        b0.e_2 playbackState$point = playbackState;
        Button playButton$point = playButton;
        MainActivity activity$point = activity;
        // playbackState drives the toggle: a tap while playing stops playback. Otherwise a held
        // clip with a file is needed, and without one the tap does nothing.
        if (playbackState$point.a) {
            MainActivity.stopPlayback(playerHolder$point, playbackState$point, playButton$point, activity$point);
        } else if (resultHolder.b != null) {
            AudioClip clip = (AudioClip) resultHolder.b;
            if (clip.file != null) {
                try {
                    // Each play creates a new MediaPlayer, so the clip starts from the beginning.
                    // Both listeners are attached before prepare() and start(), so an early end or
                    // error still resets the state.
                    MediaPlayer player = new MediaPlayer();
                    // The player is held at once, so a failure below releases it through
                    // stopPlayback.
                    playerHolder$point.b = player;
                    player.setDataSource(clip.file.getAbsolutePath());
                    player.setOnCompletionListener(new PlaybackCompletionListener(playerHolder$point, playbackState$point, playButton$point, activity$point));
                    player.setOnErrorListener(new PlaybackErrorListener(playerHolder$point, playbackState$point, playButton$point, activity$point));
                    player.prepare();
                    player.start();
                    // playbackState is set only after start() succeeded.
                    playbackState$point.a = true;
                    playButton$point.setText(activity$point.getString(R.string.fa_play_stop));
                } catch (Throwable t) {
                    // A failure in setDataSource, prepare or start runs the same stopPlayback as a
                    // manual stop.
                    MainActivity.stopPlayback(playerHolder$point, playbackState$point, playButton$point, activity$point);
                }
            }
        }
    }
}
