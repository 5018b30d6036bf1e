/*
 * Applies room-session changes to MainActivity, chosen by action. 0 to 2 push the roster, 3
 * reports a lost connection and leaves, and 4 shows the connecting status. 5 sends a non-sync
 * ping, 6 switches from the gate to the room screen and starts the guard service and periodic
 * ticks, 7 refreshes count, controls, mic and timer, and any other value shows the time-up dialog.
 * SessionTask posts action 4 through the session handler.
 */
package R;

import app.chatroom.ui.PeriodicTickRunnable;
import app.mesh.ChatRoom;
import b0.Intrinsics;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.raldelor.android.MainActivity;
import com.raldelor.android.R;
import com.raldelor.android.RoomGuardService;

public final class UiUpdateTask implements Runnable {
    public final int action;
    public final RoomSession session;

    public UiUpdateTask(RoomSession session, int action) {
        this.action = action;
        this.session = session;
    }

    @Override
    public final void run() {
        int action = this.action;
        RoomSession session = this.session;
        switch (action) {
            case 0:
                session.activity.onRosterUpdated(session.peerList());
                return;
            case 1:
                session.activity.onRosterUpdated(session.peerList());
                return;
            case 2:
                session.activity.onRosterUpdated(session.peerList());
                return;
            case 3: {
                MainActivity activity = session.activity;
                // The status is posted before leaving the room.
                MainActivity.postStatus(activity, "连接断了");
                activity.leaveRoom();
                return;
            }
            case 4: {
                MainActivity activity = session.activity;
                String string = activity.getString(R.string.signal_connecting);
                Intrinsics.d(string, "getString(...)");
                MainActivity.postStatus(activity, string);
                return;
            }
            case 5:
                // Only sends when a signal client exists; false leaves pingState unchanged.
                if (session.signal != null) {
                    session.sendPing(false);
                    return;
                }
                return;
            case 6: {
                MainActivity activity = session.activity;
                String roomId = session.roomId;
                // The snapshot taken here is discarded; the roster is pushed further down.
                session.peerList();
                RoomLimits limits = session.limits;
                Intrinsics.e(roomId, "roomId");
                Intrinsics.e(limits, "limits");
                View gateRoot = activity.gateRoot;
                // The room switch needs gateRoot, roomRoot, mesh and micButton set. If one is null
                // the task ends with an exception, and the later steps do not run.
                if (gateRoot == null) {
                    Intrinsics.h("gateRoot");
                    throw null;
                }
                // View.GONE hides the gate screen and View.VISIBLE shows the room screen below.
                gateRoot.setVisibility(8);
                View roomRoot = activity.roomRoot;
                if (roomRoot == null) {
                    Intrinsics.h("roomRoot");
                    throw null;
                }
                roomRoot.setVisibility(0);
                int guardState = RoomGuardService.state;
                // The notification channel is created before the service starts, so the service's
                // notification has a channel to use.
                RoomGuardService.createChannel(activity);
                try {
                    Intent intent = new Intent(activity, (Class<?>) RoomGuardService.class);
                    // API 26 and later start the service through ContextCompat; older releases call
                    // startService directly.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ContextCompat.startForegroundService(activity, intent);
                    } else {
                        activity.startService(intent);
                    }
                } catch (Throwable th) {
                    // A failure to start the guard service is logged, and room setup continues
                    // without it.
                    Log.w("RoomGuard", "启动保活服务失败", th);
                }
                activity.refreshMemberList();
                activity.updateRoomCount();
                activity.updateRoomControls();
                activity.applyMicState();
                Handler handler = activity.uiHandler;
                PeriodicTickRunnable timerTick = activity.timerTick;
                // Removing before posting keeps one pending instance of each periodic runnable and
                // restarts it at once.
                handler.removeCallbacks(timerTick);
                handler.post(timerTick);
                PeriodicTickRunnable idleCheck = activity.idleCheck;
                handler.removeCallbacks(idleCheck);
                handler.post(idleCheck);
                ChatRoom mesh = activity.mesh;
                if (mesh == null) {
                    Intrinsics.h("mesh");
                    throw null;
                }
                // Without a microphone the button is disabled and dimmed to 40 percent opacity,
                // and the voice-unavailable status is posted.
                if (!mesh.micAvailable) {
                    View micBtn = activity.micButton;
                    if (micBtn == null) {
                        Intrinsics.h("micBtn");
                        throw null;
                    }
                    micBtn.setEnabled(false);
                    View micBtnAgain = activity.micButton;
                    if (micBtnAgain == null) {
                        Intrinsics.h("micBtn");
                        throw null;
                    }
                    micBtnAgain.setAlpha(0.4f);
                    String string = activity.getString(R.string.status_voice_unavailable);
                    Intrinsics.d(string, "getString(...)");
                    MainActivity.postStatus(activity, string);
                }
                // Ends with a roster push and the same count, controls, mic and timer refresh that
                // action 7 performs.
                session.activity.onRosterUpdated(session.peerList());
                MainActivity roomActivity = session.activity;
                Intrinsics.e(session.state, "state");
                roomActivity.updateRoomCount();
                roomActivity.updateRoomControls();
                roomActivity.applyMicState();
                roomActivity.updateRoomTimer();
                return;
            }
            case 7: {
                MainActivity activity = session.activity;
                Intrinsics.e(session.state, "state");
                activity.updateRoomCount();
                activity.updateRoomControls();
                activity.applyMicState();
                activity.updateRoomTimer();
                return;
            }
            default:
                session.activity.showTimeUpDialog();
                return;
        }
    }
}
