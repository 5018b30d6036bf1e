/*
 * Watches setRemoteDescription for one peer. On success it posts a RemoteDescriptionTask carrying
 * the description type to the room's handler. On failure it logs the error and reports it to the
 * room's peerLogger.
 */
package app.mesh;

import android.util.Log;

import app.chatroom.ui.PeerLogger;

import b0.Intrinsics;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 对端 SDP 进来后 SetRemoteDescription 的观察者。
 */
public final class RemoteSdpObserver implements SdpObserver {
    public final PeerState state;
    public final ChatRoom room;
    public final String peerId;
    public final SessionDescription.Type type;

    @Override
    public final void onCreateFailure(String error) {
        Intrinsics.e(error, "error");
        Log.w("ChatRoom.Mesh", "创建 SDP 失败 peer=" + this.peerId + ": " + error);
        PeerLogger peerLogger = this.room.peerLogger;
        if (peerLogger != null) {
            // The create: and setRemote: prefixes let the logger tell which step failed; with no
            // logger the failure only goes to the log.
            peerLogger.invoke(this.peerId, "create:" + error);
        }
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public final void onSetFailure(String error) {
        Intrinsics.e(error, "error");
        Log.w("ChatRoom.Mesh", "设远端描述失败 peer=" + this.peerId + ": " + error);
        PeerLogger peerLogger = this.room.peerLogger;
        if (peerLogger != null) {
            peerLogger.invoke(this.peerId, "setRemote:" + error);
        }
    }

    @Override
    public final void onSetSuccess() {
        ChatRoom chatRoom = this.room;
        // The type is passed along so the task knows whether to create an answer.
        chatRoom.handler.post(new RemoteDescriptionTask(this.state, chatRoom, this.peerId, this.type));
    }

    public RemoteSdpObserver(PeerState state, ChatRoom room, String peerId, SessionDescription.Type type) {
        this.peerId = peerId;
        this.room = room;
        this.state = state;
        this.type = type;
    }
}
