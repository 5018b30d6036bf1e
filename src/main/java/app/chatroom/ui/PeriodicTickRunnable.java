/*
 * Reschedules itself on the activity's uiHandler. Kind 0 sends a ping every 30 seconds; any other
 * kind refreshes the room timer once per second of server time.
 */
package app.chatroom.ui;

import android.os.Handler;

import com.raldelor.android.MainActivity;
import R.RoomSession;

public final class PeriodicTickRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public PeriodicTickRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RoomSession roomSession = this.activity.session;
                if (roomSession != null) {
                    roomSession.sendPing(false);
                }
                // The ping is rescheduled even when there is no session, so this loop does not
                // stop by itself when the session is gone.
                this.activity.uiHandler.postDelayed(this, 30000L);
                return;
            default:
                int flags = MainActivity.DEFAULT_FLAGS;
                MainActivity mainActivity = this.activity;
                mainActivity.updateRoomTimer();
                Handler handler = mainActivity.uiHandler;
                long currentTimeMillis = System.currentTimeMillis();
                RoomSession currentSession = mainActivity.session;
                // Fire shortly after the next full second of server time, skipping one that is too close
                long phase = (currentTimeMillis + (currentSession != null ? currentSession.serverOffset : 0L)) % 1000;
                // Example: a phase of 500 gives 530 ms, landing 30 ms past the next second. A
                // phase of 980 would give only 50 ms, so 1050 ms is used, landing 30 ms past the
                // second after that.
                long delay = (1030 - phase < 60 ? 2030 - phase : 1030 - phase);
                handler.postDelayed(this, delay);
                return;
        }
    }
}
