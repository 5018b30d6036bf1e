package J;

import android.util.Log;

import com.raldelor.android.MainActivity;

import R.PeerInfo;
import R.RoomSession;

/**
 * The check posted peerTimeoutMs after the TURN fallback ran for a peer (round 1). A peer that is
 * still in the room and still has no working path is logged and the user is told that the voice
 * link with that member did not come up.
 */
public final class PeerCheckTask implements Runnable {
    public final RoomSession session;
    public final int round;
    public final String peerId;

    public PeerCheckTask(RoomSession session, int round, String peerId) {
        this.session = session;
        this.round = round;
        this.peerId = peerId;
    }

    @Override
    public final void run() {
        RoomSession session = this.session;
        PeerInfo peer = (PeerInfo) session.peers.get(this.peerId);
        if (!session.joined || peer == null) {
            return;
        }
        String state = (String) session.turnStates.get(this.peerId);
        if ("connected".equals(state) || "completed".equals(state)) {
            return;
        }
        Log.w("ChatRoom.Session", "第 " + this.round + " 次复查：加了 TURN 仍没连上（state=" + state + "）peer=" + this.peerId);
        MainActivity.postStatus(session.activity, "和「" + peer.name + "」的语音没连上");
    }
}
