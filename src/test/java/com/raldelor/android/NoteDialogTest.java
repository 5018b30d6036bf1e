/*
 * Tests the note dialog opened from the settings button, against a local NotesServer whose URL is
 * passed through the chatroom.notes system property. openDialog saves that property, starts the
 * server, grants the mic, makes ShadowMediaPlayer report one-minute clips and opens the dialog;
 * restore stops the server and puts the property back. Recording is simulated by tapping record
 * and then writing bytes into the file held by activity.keepAlive. That way the size limits, the
 * deletion of files, the upload results and the dialog's state after closing can be checked
 * without a microphone.
 */
package com.raldelor.android;

import static com.raldelor.android.TestSupport.grantMic;
import static com.raldelor.android.TestSupport.idleUntil;
import static com.raldelor.android.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.NotesServer;

/** The note dialog: record, play back, delete and send a voice/text note to the notes server. */
@RunWith(RobolectricTestRunner.class)
public class NoteDialogTest {
    /**
     * The property's value before the test, or null, so restore can put back exactly what was
     * there.
     */
    private String savedNotes;
    private NotesServer server;
    private MainActivity activity;
    private AlertDialog dialog;

    @Before
    public void openDialog() {
        savedNotes = System.getProperty("chatroom.notes");
        // Port 0 lets the server choose a free port, read back with port() for the property.
        server = NotesServer.start(0, 10);
        System.setProperty("chatroom.notes", "http://127.0.0.1:" + server.port() + "/note");
        grantMic();
        // The player's shadow needs to know how long a clip plays; a minute never ends during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        activity = launch();
        dialog = openNoteDialog();
    }

    @After
    public void restore() {
        server.stop();
        if (savedNotes == null) System.clearProperty("chatroom.notes");
        else System.setProperty("chatroom.notes", savedNotes);
    }

    @Test
    public void recordPlayDeleteAndSendANote() throws Exception {
        // Sending with neither text nor a clip must be refused with a hint before any recording
        // exists.
        tap(R.id.rec_submit_btn);
        assertShown(R.id.rec_hint, "写点什么或者录一段");

        // 3000 bytes lies inside the accepted range, so stopping keeps the clip and shows it.
        File first = startRecording(3_000);
        // The second tap on record stops the recording.
        tap(R.id.rec_record_btn);
        assertEquals(View.VISIBLE, view(R.id.rec_clip).getVisibility());
        assertEquals(activity.getString(R.string.fa_record_done), text(R.id.rec_status));
        // Play toggles: the first tap starts playback and turns the button into stop, the second
        // stops it. The one-minute media info keeps playback from ending between the taps.
        tap(R.id.rec_play_btn);
        assertEquals(activity.getString(R.string.fa_play_stop), text(R.id.rec_play_btn));
        tap(R.id.rec_play_btn);
        assertEquals(activity.getString(R.string.fa_record_play), text(R.id.rec_play_btn));
        // Deleting hides the clip row and removes the file from disk.
        tap(R.id.rec_delete_btn);
        assertEquals(View.GONE, view(R.id.rec_clip).getVisibility());
        assertFalse(first.exists());

        File second = startRecording(1_234);
        tap(R.id.rec_record_btn);
        ((EditText) view(R.id.rec_text)).setText("  下次见  ");
        // The text goes out trimmed, together with the 1234-byte clip. The dialog closes only
        // after the server accepted the note.
        tap(R.id.rec_submit_btn);
        idleUntil("the dialog to close", () -> !dialog.isShowing());

        List<NotesServer.Note> notes = server.notes();
        assertEquals(1, notes.size());
        assertEquals("下次见", notes.get(0).text());
        assertEquals(1_234, notes.get(0).audioBytes());
        assertEquals("收到了，谢谢", ShadowToast.getTextOfLatestToast());
        assertFalse("the sent clip's file is cleaned up", second.exists());
    }

    @Test
    public void emptyOrOversizedRecordingsAreDroppedAndDeleted() throws Exception {
        // Both bounds are probed: 0 bytes is empty and 800001 is one byte over the 800000 that is
        // still kept. Each of the two is rejected and its file deleted.
        for (int size : new int[] {0, 800_001}) {
            File file = startRecording(size);
            tap(R.id.rec_record_btn);
            assertShown(R.id.rec_hint, "没录上，再试一次");
            assertEquals(View.GONE, view(R.id.rec_clip).getVisibility());
            assertFalse("a " + size + "-byte recording is deleted", file.exists());
        }
        // Exactly 800000 bytes is kept, which makes the limit inclusive.
        File largest = startRecording(800_000);
        tap(R.id.rec_record_btn);
        assertEquals(View.VISIBLE, view(R.id.rec_clip).getVisibility());
        assertTrue(largest.exists());
    }

    @Test
    public void refusedOrFailedSendKeepsTheDialogForAnotherTry() throws Exception {
        // A note already posted from another device makes the server refuse this device's send.
        postNoteFromAnotherDevice();
        ((EditText) view(R.id.rec_text)).setText("我也来留言");
        sendAndExpectRefusal("现在有人在留言，等一下再试");
        System.setProperty("chatroom.notes", "http://127.0.0.1:1/note"); // now nothing answers
        sendAndExpectRefusal("网络不太好，再试一次");
        // Only the other device's note reached the server. Both refusals left the dialog open with
        // a send-again button.
        assertEquals(1, server.notes().size());
    }

    @Test
    public void replyAfterTheDialogClosedChangesNothing() throws Exception {
        ((EditText) view(R.id.rec_text)).setText("晚到的回复");
        // Submit starts the upload, and closing at once means its reply arrives after the dialog
        // is gone.
        tap(R.id.rec_submit_btn);
        tap(R.id.rec_close_btn);
        // The upload runs on the activity's single-thread executor: once a later task ran, its
        // reply is queued on the (paused) main looper.
        activity.executor.submit(() -> {}).get(15, TimeUnit.SECONDS);
        // Draining the main looper delivers the late reply. It must show no toast and leave the
        // closed dialog's views as they were, with submit still disabled and the hint hidden.
        idleMainLooper();

        // The upload itself still reached the server; only the reply's effects are dropped.
        assertEquals(1, server.notes().size());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(view(R.id.rec_submit_btn).isEnabled());
        assertEquals(View.GONE, view(R.id.rec_hint).getVisibility());
    }

    @Test
    public void closingTheDialogLeavesNoRecordingBehind() throws Exception {
        // Closing mid-recording must stop the recorder, clear keepAlive and delete the partly
        // written file.
        File running = startRecording(5_000);
        tap(R.id.rec_close_btn);
        idleMainLooper(); // the dialog's dismiss listener runs from the main looper
        assertFalse(dialog.isShowing());
        assertNull(activity.keepAlive);
        assertFalse("a running recording is discarded", running.exists());

        // A fresh dialog, since the first one was dismissed; view() reads from this one from now
        // on.
        dialog = openNoteDialog();
        // This time the recording is stopped before closing, so the dialog closes with a finished
        // clip, which must also be deleted.
        File finished = startRecording(5_000);
        tap(R.id.rec_record_btn);
        tap(R.id.rec_close_btn);
        idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse("a finished clip is deleted", finished.exists());
    }

    private AlertDialog openNoteDialog() {
        activity.findViewById(R.id.settings_btn).performClick();
        AlertDialog opened = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(opened.isShowing());
        return opened;
    }

    /** Taps record, then writes what the microphone would have written into the recording's file. */
    private File startRecording(int bytes) throws IOException {
        // After the tap the button shows the stop label, and keepAlive holds the recorder whose
        // output file is overwritten below with the requested number of bytes.
        tap(R.id.rec_record_btn);
        assertEquals(activity.getString(R.string.fa_record_stop), text(R.id.rec_record_btn));
        File file = activity.keepAlive.outputFile;
        byte[] audio = new byte[bytes];
        // The content is a repeating byte pattern; the tests assert only its length.
        for (int i = 0; i < bytes; i++) audio[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(audio);
        }
        return file;
    }

    private void sendAndExpectRefusal(String message) {
        // The button is disabled while the upload runs and enabled again by the reply, which is
        // what idleUntil waits for.
        tap(R.id.rec_submit_btn);
        assertFalse(view(R.id.rec_submit_btn).isEnabled());
        idleUntil("the reply", () -> view(R.id.rec_submit_btn).isEnabled());
        assertTrue(dialog.isShowing());
        assertShown(R.id.rec_hint, message);
        assertEquals(activity.getString(R.string.fa_send_again), text(R.id.rec_submit_btn));
    }

    private void postNoteFromAnotherDevice() throws IOException {
        // Posts a JSON note over HTTP as a second device would. The 200 check keeps the later
        // refusal from being blamed on this note having failed.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/note").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write("{\"text\":\"先到的留言\",\"device\":\"another-phone\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    private static void idleMainLooper() {
        // Runs every task queued on the paused main looper, so posted callbacks run at a point the
        // test chooses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
    }

    private void assertShown(int id, String expected) {
        assertEquals(View.VISIBLE, view(id).getVisibility());
        assertEquals(expected, text(id));
    }
}
