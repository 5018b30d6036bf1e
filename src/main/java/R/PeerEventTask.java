/*
 * Applies one session event to MainActivity on whatever thread runs it, selected by kind. Kind 0
 * is a gate result: the message is always posted as status, and any code other than not-host also
 * shows the error and leaves the room. Every other kind logs a peer state change and refreshes the
 * member list.
 */
package R;

import b0.Intrinsics;

import android.util.Log;

import com.raldelor.android.MainActivity;

public final class PeerEventTask implements Runnable {
    public final int kind;
    public final RoomSession session;
    /**
     * For kind 0 this holds the gate result code rather than a peer id.
     */
    public final String peerId;
    /**
     * The status message for kind 0, or the new peer state for other kinds.
     */
    public final String detail;

    public PeerEventTask(RoomSession session, String peerId, String detail, int kind) {
        this.kind = kind;
        this.session = session;
        this.peerId = peerId;
        this.detail = detail;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.session.activity;
                String code = this.peerId;
                Intrinsics.b(code);
                String message = this.detail;
                Intrinsics.e(message, "message");
                MainActivity.postStatus(activity, message);
                // Only the exact code not-host stops after the status update; for example, any
                // other code also shows the gate error and then leaves the room, in that order.
                if (!code.equals("not-host")) {
                    activity.showGateError(message);
                    activity.leaveRoom();
                    return;
                }
                return;
            }
            default: {
                MainActivity activity = this.session.activity;
                String peerId = this.peerId;
                Intrinsics.e(peerId, "peerId");
                String state = this.detail;
                Intrinsics.e(state, "state");
                Log.i("ChatRoom", "peer " + peerId + " → " + state);
                activity.refreshMemberList();
                return;
            }
        }
    }
}
