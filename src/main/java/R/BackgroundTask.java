/*
 * Runs deferred room-session work. The handled kind checks whether a peer's direct connection
 * reached connected or completed and, if not, rebuilds that peer's ICE configuration with STUN and
 * TURN servers, renegotiates, and arms a later peer check. Other kind values make run return
 * without doing anything.
 */
package R;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.mesh.ChatRoom;
import app.mesh.PeerState;
import app.update.IceServer;
import b0.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Dispatches on kind. Case 0 is the per-peer TURN fallback timer from scheduleTurnFallback.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run; only 0 has work, and any other value leaves run with no effect.
     */
    public final int kind;
    /**
     * For kind 0 this is the RoomSession that armed the timer, and argument is the peer id string.
     */
    public final Object target;
    public final Object argument;

    public BackgroundTask(Object target, int i, Object argument) {
        this.kind = i;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RoomSession session = (RoomSession) this.target;
                // Dropping the entry first lets scheduleTurnFallback arm a new timer for this peer
                // later, because it skips peers that already have a handler.
                session.peerHandlers.remove(this.argument);
                String str = (String) session.turnStates.get(this.argument);
                // Any state other than connected or completed, including null when no state was
                // recorded for the peer, counts as a failed direct path.
                if (!Intrinsics.areEqual(str, "connected") && !Intrinsics.areEqual(str, "completed")) {
                    Log.i("ChatRoom.Session", "直连没成（state=" + str + "），注入 TURN peer=" + this.argument);
                    ChatRoom mesh = session.mesh;
                    String peerId = (String) this.argument;
                    PeerState peer = (PeerState) mesh.peers.get(peerId);
                    if (peer != null) {
                        // Injection needs at least one TURN server, and turnInjected.add acts as
                        // the gate, so a peer whose id add does not report as new is skipped.
                        if (!mesh.turnServers.isEmpty() && mesh.turnInjected.add(peerId)) {
                            PeerConnection pc = peer.connection;
                            if (pc != null) {
                                try {
                                    // The new configuration lists the filtered STUN URLs first,
                                    // then every URL of every TURN server with that server's
                                    // username and credential.
                                    ArrayList arrayList = new ArrayList();
                                    Iterable stunUrls = mesh.stunUrls;
                                    ArrayList iceServerUrlsList = new ArrayList();
                                    for (Object obj : stunUrls) {
                                        String iceUrl = (String) obj;
                                        if (!f0.d_2.g0(iceUrl)) {
                                            iceServerUrlsList.add(obj);
                                        }
                                    }

                                    for (String url : (ArrayList<String>) iceServerUrlsList) {
                                        arrayList.add(PeerConnection.IceServer.builder(url).createIceServer());
                                    }
                                    for (IceServer turnServer : (List<IceServer>) mesh.turnServers) {
                                        for (String url : (ArrayList<String>) turnServer.urls) {
                                            arrayList.add(PeerConnection.IceServer.builder(url).setUsername(turnServer.username).setPassword(turnServer.credential).createIceServer());
                                        }
                                    }
                                    // With no servers the configuration is left untouched and no
                                    // renegotiation happens.
                                    if (!arrayList.isEmpty()) {
                                        pc.setConfiguration(new PeerConnection.RTCConfiguration(arrayList));
                                        Log.i("ChatRoom.Mesh", "注入 TURN 并重协商 peer=" + peerId + " (STUN+TURN 共 " + arrayList.size() + " 个)");
                                        mesh.renegotiate(peerId);
                                    }
                                } catch (Throwable th) {
                                    Log.w("ChatRoom.Mesh", "注入 TURN 失败 peer=".concat(peerId), th);
                                }
                            }
                        }
                    }
                    // Posted whether or not TURN was injected, peerTimeoutMs after this task
                    // fires: with the 5000 ms fallback delay and the 15000 ms default, the check
                    // runs 20 s after scheduling. Its new handler is not kept in peerHandlers, so
                    // it is outside the set that leave cancels.
                    new Handler(Looper.getMainLooper()).postDelayed(new J.PeerCheckTask(session, 1, (String) this.argument), session.peerTimeoutMs);
                    return;
                }
                return;
        }
    }
}
