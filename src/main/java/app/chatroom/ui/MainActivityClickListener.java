/*
 * Handles clicks for several controls of MainActivity, choosing the action by the kind given at
 * construction and working directly on the activity's fields. Depending on kind, it opens
 * settings, starts a session once microphone permission is granted, toggles the user's mute and
 * tells the signalling server, asks the server to start the room, downloads a pending update, or
 * begins a manual update check on a background thread. Results reach the user through
 * MainActivity.postStatus or a StatusTask. Any Throwable from a branch is rethrown unchanged
 * through sneakyThrow.
 */
package app.chatroom.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.mesh.ChatRoom;
import app.update.UpdateManager;
import app.update.UpdateInfo;
import com.raldelor.android.MainActivity;
import com.raldelor.android.R;
import runtime.Intrinsics;
import R.RoomSession;
import R.SignalClient;
import status.StatusTask;

import java.util.HashMap;

import org.json.JSONObject;

public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * Fixed for each listener. Kinds 0 and 4 share the settings action, and any value outside 0 to
     * 6 takes the default update-check branch.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            switch (this.kind) {
                case 0: {
                    int flags = MainActivity.DEFAULT_FLAGS;
                    this.activity.showSettingsDialog();
                    return;
                }
                case 1: {
                    int flags = MainActivity.DEFAULT_FLAGS;
                    MainActivity mainActivity = this.activity;
                    // A result of 0 is PackageManager.PERMISSION_GRANTED. Otherwise the request
                    // goes through permissionLauncher and the session is not started from here.
                    if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.RECORD_AUDIO") == 0) {
                        mainActivity.startSession();
                        return;
                    } else {
                        mainActivity.permissionLauncher.launch("android.permission.RECORD_AUDIO");
                        return;
                    }
                }
                case 2: {
                    MainActivity mainActivity = this.activity;
                    ChatRoom chatRoom = mainActivity.mesh;
                    // A null mesh ends in throw null after its name is passed to Intrinsics.h, so
                    // this branch requires mesh to be set before the button is clicked.
                    if (chatRoom == null) {
                        Intrinsics.h("mesh");
                        throw null;
                    }
                    if (!chatRoom.ready) {
                        String string = mainActivity.getString(R.string.fa_voice_not_ready);
                        Intrinsics.d(string, "getString(...)");
                        MainActivity.postStatus(mainActivity, string);
                        return;
                    }
                    RoomSession roomSession = mainActivity.session;
                    if (roomSession == null) {
                        return;
                    }
                    // While micMuted is set the user cannot toggle and is told to wait for the
                    // host. Otherwise micForced flips (for example, false becomes true), the mesh
                    // is muted, and {"type":"mute","muted":true} is sent if a signal client
                    // exists.
                    if (!mainActivity.micMuted) {
                        boolean muted = !mainActivity.micForced;
                        mainActivity.micForced = muted;
                        roomSession.mesh.setMuted(muted);
                        SignalClient signalClient = roomSession.signal;
                        if (signalClient != null) {
                            String message = new JSONObject().put("type", "mute").put("muted", muted).toString();
                            Intrinsics.d(message, "toString(...)");
                            signalClient.send(message);
                        }
                        // The button is refreshed even when no signal client exists, so the local
                        // mute state can change without the server being told.
                        mainActivity.updateMicButton();
                        return;
                    }
                    String string = mainActivity.getString(R.string.fa_wait_host_start);
                    Intrinsics.d(string, "getString(...)");
                    MainActivity.postStatus(mainActivity, string);
                    return;
                }
                case 3: {
                    int flags = MainActivity.DEFAULT_FLAGS;
                    this.activity.leaveRoom();
                    return;
                }
                case 4: {
                    int flags = MainActivity.DEFAULT_FLAGS;
                    this.activity.showSettingsDialog();
                    return;
                }
                case 5: {
                    MainActivity mainActivity = this.activity;
                    RoomSession roomSession = mainActivity.session;
                    // Only the host may start. The session must exist, hostId must be non-empty,
                    // and hostId must match the session token under Intrinsics.a; anyone else gets
                    // the wait-for-host status.
                    if (roomSession == null || roomSession.state.hostId.length() <= 0 || !Intrinsics.a(roomSession.state.hostId, roomSession.token)) {
                        String string = mainActivity.getString(R.string.fa_wait_host_start);
                        Intrinsics.d(string, "getString(...)");
                        MainActivity.postStatus(mainActivity, string);
                        return;
                    }
                    // The session field is read again; if it or its signal client is null, the
                    // start message is silently not sent.
                    RoomSession currentSession = mainActivity.session;
                    if (currentSession != null) {
                        SignalClient signalClient = currentSession.signal;
                        if (signalClient != null) {
                            String message = new JSONObject().put("type", "start").toString();
                            Intrinsics.d(message, "toString(...)");
                            signalClient.send(message);
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 6: {
                    MainActivity mainActivity = this.activity;
                    UpdateInfo updateInfo = mainActivity.pendingUpdate;
                    if (updateInfo != null) {
                        okhttp3.OkHttpClient httpClient = UpdateManager.httpClient;
                        // Below API 26 there is no per-app install permission, so downloads are
                        // always allowed there.
                        boolean canRequestInstalls = Build.VERSION.SDK_INT < 26 || mainActivity.getPackageManager().canRequestPackageInstalls();
                        // The value stays at -1 when enqueueDownload throws, so both a failed
                        // enqueue and a non-positive id lead to the download-failed status below.
                        long downloadId = -1;
                        if (canRequestInstalls) {
                            try {
                                downloadId = UpdateManager.enqueueDownload(mainActivity, updateInfo);
                            } catch (Throwable error) {
                                Log.w("ChatRoom.UI", "发起更新下载失败", error);
                            }
                            if (downloadId <= 0) {
                                String string = mainActivity.getString(R.string.update_status_download_failed);
                                Intrinsics.d(string, "getString(...)");
                                MainActivity.postStatus(mainActivity, string);
                                return;
                            }
                            // The id is kept on the activity, and hiding the update bar (8 is
                            // View.GONE) removes the offer while the download runs.
                            mainActivity.downloadId = downloadId;
                            View updateBar = mainActivity.updateBar;
                            if (updateBar == null) {
                                Intrinsics.h("updateBar");
                                throw null;
                            }
                            updateBar.setVisibility(8);
                            String string = mainActivity.getString(R.string.update_status_downloading);
                            Intrinsics.d(string, "getString(...)");
                            MainActivity.postStatus(mainActivity, string);
                            return;
                        }
                        // Without install permission no download starts here; the user is sent to
                        // this package's unknown-sources settings page instead.
                        String string = mainActivity.getString(R.string.update_status_allow_install);
                        Intrinsics.d(string, "getString(...)");
                        MainActivity.postStatus(mainActivity, string);
                        try {
                            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. A failure to open the
                            // page is only logged.
                            Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse("package:" + mainActivity.getPackageName())).addFlags(268435456);
                            Intrinsics.d(settingsIntent, "addFlags(...)");
                            mainActivity.startActivity(settingsIntent);
                            return;
                        } catch (Throwable error) {
                            Log.w("ChatRoom.Update", "打不开「安装未知应用」设置页", error);
                            return;
                        }
                    }
                    return;
                }
                default: {
                    MainActivity mainActivity = this.activity;
                    // flagUnused prevents overlapping checks: once it is set, further clicks
                    // return at once, and this branch never clears it.
                    if (mainActivity.flagUnused) {
                        return;
                    }
                    mainActivity.flagUnused = true;
                    String string = mainActivity.getString(R.string.update_status_checking);
                    Intrinsics.d(string, "getString(...)");
                    mainActivity.runOnUiThread(new StatusTask(mainActivity, string, 1));
                    // The check runs on a new thread named cr-update-manual, after the checking
                    // status is queued on the UI thread.
                    new Thread(new UiRunnable(mainActivity, 1), "cr-update-manual").start();
                    return;
                }
            }
        } catch (Throwable thrown) {
            // The declared RuntimeException return only lets this be written as a throw;
            // sneakyThrow itself always throws the original Throwable.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as those declared by JSONObject.put) without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
