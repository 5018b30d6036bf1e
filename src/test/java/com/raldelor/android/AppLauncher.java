package com.raldelor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs MainActivity under Robolectric (the host) and answers typed lines from standard
 * input, one command a line:
 * <pre>
 *   type ID TEXT        type TEXT into the view with id name ID (in the open dialog or the screen)
 *   click ID            click the view with id name ID
 *   button positive|negative   click the open dialog's button
 *   back                press Back
 *   permission grant|deny      answer the system's pending permission request
 *   allow installs      switch on "install unknown apps" for the app in the system settings
 *   mic BYTES           the microphone writes BYTES bytes into the running recording's file
 *   download done       the system finishes the pending update download and broadcasts it
 *   wait MS             let MS ms of real time pass, running the main looper meanwhile
 *   screen              print the visible views, the open dialog, the toasts since the last print
 *                       and the running foreground service's notification
 *   mesh                print the voice mesh: each peer's connection state and remote audio track
 *   quit
 * </pre>
 * The app's log lines (tags ChatRoom*, RoomGuard) are printed as they come. As on a device, the main
 * looper runs with real time between typed lines, the services the app starts run, and a clip
 * plays for as long as its size gives at the recorder's 64 kbit/s. Not a test: surefire does not
 * run it. Start it with README's command.
 */
public final class AppLauncher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private MainActivity activity;
        private int toastsShown;
        private int logsShown;
        private final List<String> toasts = new ArrayList<>();
        /** The services the app started and has not stopped, by class name. */
        private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
        private int serviceStarts;
        private long idledUntil;

        @Test
        public void run() throws Exception {
            // A device's DownloadManager numbers downloads from 1; Robolectric's starts at 0.
            ((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE))
                    .enqueue(new DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/")));
            // The media player knows a clip file's playing time from its size: 8,000 bytes a second.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                File[] clips = RuntimeEnvironment.getApplication().getCacheDir().listFiles();
                for (File clip : clips != null ? clips : new File[0]) {
                    if (source.equals(DataSource.toDataSource(clip.getAbsolutePath()))) {
                        return new ShadowMediaPlayer.MediaInfo((int) (clip.length() / 8), 0);
                    }
                }
                return null;
            });
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            screen();
            // Lines are read on another thread, so the main looper keeps running while nobody types.
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                try {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (java.io.IOException ignored) {}
                lines.add("quit");
            });
            reader.setDaemon(true);
            reader.start();
            idledUntil = System.currentTimeMillis();
            while (true) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line == null) {
                    keepUp();
                    continue;
                }
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.equals("quit")) break;
                try {
                    command(line);
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                collectToasts();
                idle(100);
            }
            activity.finish();
        }

        private void command(String line) throws Exception {
            String[] word = line.split(" ", 3);
            switch (word[0]) {
                case "type" -> ((EditText) view(word[1])).setText(word.length > 2 ? word[2] : "");
                case "click" -> view(word[1]).performClick();
                case "button" -> ((AlertDialog) openDialog()).getButton(word[1].equals("positive")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                case "back" -> activity.onBackPressed();
                case "permission" -> answerPermission(word[1].equals("grant"));
                case "allow" -> shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                case "mic" -> {
                    try (FileOutputStream out = new FileOutputStream(activity.keepAlive.outputFile)) {
                        out.write(new byte[Integer.parseInt(word[1])]);
                    }
                }
                case "download" -> finishDownload();
                case "wait" -> idle(Long.parseLong(word[1]));
                case "screen" -> screen();
                case "mesh" -> mesh();
                default -> System.out.println("? " + line);
            }
        }

        /** Real time passes and the main looper's clock moves with it, so replies and timers run. */
        private void idle(long ms) throws InterruptedException {
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
                Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
                keepUp();
            }
        }

        /** Runs the main looper for the real time passed since it last ran, as a device's main thread does. */
        private void keepUp() {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - idledUntil)));
            idledUntil = now;
            collectToasts();
            printLogs();
            runServices();
        }

        /** As the system does: creates and starts each service the app starts, destroys each it stops. */
        private void runServices() {
            var app = shadowOf(RuntimeEnvironment.getApplication());
            for (Intent started; (started = app.getNextStartedService()) != null; ) {
                String name = started.getComponent().getClassName();
                Intent intent = started;
                services.computeIfAbsent(name, n -> {
                    try {
                        return Robolectric.buildService(Class.forName(n).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }).withIntent(intent).startCommand(0, ++serviceStarts);
            }
            for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
                if (service != null) service.destroy();
            }
        }

        /** The app's own log lines (tags ChatRoom* and RoomGuard), as they come. */
        private void printLogs() {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsShown < logs.size(); logsShown++) {
                ShadowLog.LogItem item = logs.get(logsShown);
                if (item.tag.startsWith("ChatRoom") || item.tag.equals("RoomGuard")) {
                    System.out.println("[log " + item.tag + "] " + item.msg);
                }
            }
        }

        /** The voice mesh: each peer's connection state and whether its audio track arrived. */
        private void mesh() {
            System.out.println("== mesh");
            activity.mesh.peers.forEach((peerId, state) -> System.out.println("  peer " + peerId + ": "
                    + (state.connection != null ? state.connection.connectionState() : null)
                    + (activity.mesh.remoteAudioTracks.containsKey(peerId) ? ", remote audio track" : "")));
        }

        /** Status messages are toasts, each replacing the last: note each one as it shows. */
        private void collectToasts() {
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
        }

        private Dialog openDialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        private View view(String idName) {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            Dialog dialog = openDialog();
            View view = dialog != null ? dialog.findViewById(id) : null;
            if (view == null) view = activity.findViewById(id);
            if (view == null) throw new IllegalArgumentException("no view " + idName);
            return view;
        }

        private void answerPermission(boolean grant) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null) throw new IllegalStateException("no permission request");
            int[] results = new int[request.requestedPermissions.length];
            if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, grant ? 0 : -1);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        private void finishDownload() {
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = activity.downloadId;
            DownloadManager.Request request = shadowOf(manager).getRequest(id);
            if (request == null) throw new IllegalStateException("no pending download");
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(activity.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }

        private void screen() {
            System.out.println("== screen");
            print(activity.getWindow().getDecorView(), "  ");
            Dialog dialog = openDialog();
            if (dialog != null) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "  ");
                if (dialog instanceof AlertDialog alert) {
                    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                        TextView button = alert.getButton(which);
                        if (button != null && button.isShown()) {
                            System.out.println("  [button " + (which == AlertDialog.BUTTON_POSITIVE ? "positive" : "negative") + "] " + button.getText());
                        }
                    }
                }
            }
            collectToasts();
            for (ServiceController<? extends Service> service : services.values()) {
                Notification notification = shadowOf(service.get()).getLastForegroundNotification();
                if (notification != null && !shadowOf(service.get()).isForegroundStopped()) {
                    System.out.println("== service " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            for (String toast : toasts) System.out.println("== toast " + toast);
            toasts.clear();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("== started " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (activity.downloadId > 0 && shadowOf(manager).getRequest(activity.downloadId) != null) {
                System.out.println("== download " + activity.downloadId + " " + shadowOf(shadowOf(manager).getRequest(activity.downloadId)).getUri());
            }
            System.out.flush();
        }

        private void print(View view, String indent) {
            if (!view.isShown()) return;
            String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                    ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(view.getId()) : null;
            String text = view instanceof EditText edit ? "\"" + edit.getText() + "\"" + (edit.getHint() != null ? " hint=" + edit.getHint() : "")
                    : view instanceof TextView textView ? String.valueOf(textView.getText())
                    : view instanceof ImageView && view.getContentDescription() != null ? "(" + view.getContentDescription() + ")" : null;
            if (id != null || (text != null && !text.isEmpty())) {
                System.out.println(indent + (id != null ? id : "-") + (text != null ? ": " + text : "") + (view.isEnabled() ? "" : " [disabled]"));
            }
            if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), id != null ? indent + "  " : indent);
            }
        }
    }
}
