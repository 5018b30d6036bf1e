/*
 * Toggles recording for the feedback dialog, using recordingState as the switch and
 * activity.keepAlive as the live AudioRecorder shared with RecorderDismissListener. Stopping turns
 * the recorder into an AudioClip stored in resultHolder, where the playback, delete and submit
 * listeners pick it up. Starting first clears any earlier clip and playback, then builds a
 * MediaRecorder that writes AAC into an MPEG-4 file in the cache directory. The recorder and the
 * recording state are published only after start succeeds.
 */
package app.chatroom.ui;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.update.ApiHelper;
import app.update.AudioClip;
import app.update.AudioRecorder;

import com.raldelor.android.MainActivity;
import com.raldelor.android.R;

import java.io.File;

/**
 * The record/stop button of the feedback dialog. While recording, a tap
 * stops the recorder and shows the clip's length, or an error when nothing
 * was captured. Otherwise, with the microphone permission granted, it stops
 * any playback, deletes the previous clip and starts a new recording into
 * the cache directory; without the permission it asks for it instead.
 */
public final class RecordButtonListener implements View.OnClickListener {

    public final b0.e_2 recordingState;

    public final MainActivity activity;

    public final Button recordButton;

    public final TextView statusView;

    public final TextView errorView;

    public final b0.f resultHolder;

    public final LinearLayout playbackRow;

    public final TextView durationView;

    public final b0.f playerHolder;

    public final b0.e_2 playbackState;

    public final Button playButton;

    public RecordButtonListener(b0.e_2 recordingState, MainActivity activity, Button recordButton, TextView statusView, TextView errorView, b0.f resultHolder, LinearLayout playbackRow, TextView durationView, b0.f playerHolder, b0.e_2 playbackState, Button playButton) {
        super();
        this.recordingState = recordingState;
        this.activity = activity;
        this.recordButton = recordButton;
        this.statusView = statusView;
        this.errorView = errorView;
        this.resultHolder = resultHolder;
        this.playbackRow = playbackRow;
        this.durationView = durationView;
        this.playerHolder = playerHolder;
        this.playbackState = playbackState;
        this.playButton = playButton;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity$point = activity;
        b0.e_2 recordingState$point = recordingState;
        b0.f resultHolder$point = resultHolder;
        TextView statusView$point = statusView;
        Button recordButton$point = recordButton;
        TextView errorView$point = errorView;
        if (recordingState$point.a) {
            AudioClip clip = null;
            AudioRecorder recorder = activity$point.keepAlive;
            if (recorder != null) {
                // finish may return null, which is shown as the capture-failed error instead of a
                // clip.
                clip = recorder.finish();
            }
            // keepAlive and the state are cleared whether or not a clip came back, so the next tap
            // starts a fresh recording.
            activity$point.keepAlive = null;
            recordingState$point.a = false;
            recordButton$point.setText(activity$point.getString(R.string.fa_record_again));
            statusView$point.setText("");
            if (clip == null) {
                errorView$point.setText("没录上，再试一次");
                errorView$point.setVisibility(View.VISIBLE);
            } else {
                resultHolder$point.b = clip;
                playbackRow.setVisibility(View.VISIBLE);
                durationView.setText("录了 " + clip.seconds + " 秒");
                statusView$point.setText(activity$point.getString(R.string.fa_record_done));
            }
        } else if (ContextCompat.checkSelfPermission(activity$point, "android.permission.RECORD_AUDIO") != 0) {
            activity$point.permissionLauncher.launch("android.permission.RECORD_AUDIO");
        } else {
            // Any playback and the previous clip's file are removed first, so the new recording
            // replaces the old one rather than sitting beside it.
            MainActivity.stopPlayback(playerHolder, playbackState, playButton, activity$point);
            if (resultHolder$point.b != null) {
                AudioClip prev = (AudioClip) resultHolder$point.b;
                try {
                    if (prev.file != null) {
                        prev.file.delete();
                    }
                } catch (Throwable unused) {
                }
            }
            resultHolder$point.b = null;
            playbackRow.setVisibility(View.GONE);
            statusView$point.setText("");
            AudioRecorder recorder2 = new AudioRecorder();
            recorder2.finish();
            // The current time in milliseconds keeps each recording's file name distinct between
            // taps.
            File cacheFile = new File(activity$point.getCacheDir(), "cr-note-" + System.currentTimeMillis() + ".m4a");
            recorder2.outputFile = cacheFile;
            // From API level 31 the recorder is obtained through ApiHelper.createRecorder with the
            // activity; older versions use the no-argument constructor.
            MediaRecorder microphony = Build.VERSION.SDK_INT >= 31 ? ApiHelper.createRecorder(activity$point) : new MediaRecorder();
            try {
                // MediaRecorder needs this order: source, then output format, then the encoder and
                // its settings, then the output file, prepare and start. A call made out of order
                // throws and lands in the catch.
                microphony.setAudioSource(MediaRecorder.AudioSource.MIC);
                microphony.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                microphony.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // Sampling at 44,100 Hz and encoding at 64,000 bits per second gives about 8,000
                // bytes per second of audio.
                microphony.setAudioSamplingRate(44_100);
                microphony.setAudioEncodingBitRate(64_000);
                microphony.setOutputFile(cacheFile.getAbsolutePath());
                microphony.prepare();
                microphony.start();
                recorder2.recorder = microphony;
                recorder2.startTimeMillis = System.currentTimeMillis();
            } catch (Throwable t) {
                Log.w("ChatRoom.Feedback", "录音启动失败", t);
                try {
                    microphony.release();
                } catch (Throwable t2) {
                }
                recorder2.recorder = null;
                errorView$point.setText("麦克风打不开");
                errorView$point.setVisibility(View.VISIBLE);
                return;
            }
            activity$point.keepAlive = recorder2;
            recordingState$point.a = true;
            recordButton$point.setText(activity$point.getString(R.string.fa_record_stop));
            statusView$point.setText(activity$point.getString(R.string.fa_recording));
        }
    }
}
