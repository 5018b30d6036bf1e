/*
 * Callbacks for createAnswer on one peer's connection; both failure callbacks log the same text,
 * and nothing is retried.
 */
package negotiation;

import android.util.Log;

import app.mesh.ChatRoom;
import app.mesh.LocalSdpObserver;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** 创建 answer 的观察者：成功后设为本地描述（LocalSdpObserver kind 0 随后发出 answer）。 */
public final class AnswerSdpObserver implements SdpObserver {
    public final PeerConnection connection;
    public final String peerId;
    public final ChatRoom room;

    public AnswerSdpObserver(PeerConnection connection, String peerId, ChatRoom room) {
        this.connection = connection;
        this.peerId = peerId;
        this.room = room;
    }

    @Override
    public void onCreateSuccess(SessionDescription sd) {
        // The same SessionDescription goes to the new observer, so what it sends is exactly what
        // was applied.
        this.connection.setLocalDescription(new LocalSdpObserver(0, this.room, this.peerId, sd), sd);
    }

    /**
     * Empty because this observer only receives create results; the result of setLocalDescription
     * goes to the LocalSdpObserver.
     */
    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        Log.w("ChatRoom.Mesh", "创建 answer 失败 peer=" + this.peerId + ": " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.w("ChatRoom.Mesh", "创建 answer 失败 peer=" + this.peerId + ": " + error);
    }
}
