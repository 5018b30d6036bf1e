/*
 * Observes setLocalDescription for one peer and, once the description is set, posts an SdpSendTask
 * to the room's handler so the stored description goes out as signaling. The kind picks the SDP
 * type: 0 leads to an answer being sent and any other value to an offer. OfferSdpObserver passes 1
 * after it creates an offer. Create and set failures are only logged with the peer id.
 */
package app.mesh;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import b0.Intrinsics;

/**
 * setLocalDescription 的观察者：设置成功后经 handler 把本地描述发出去；
 * [sessionDescription] 是被设置的本地描述。
 */
public final class LocalSdpObserver implements SdpObserver {
    public final int kind;
    public final String peerId;
    public final ChatRoom room;
    /**
     * Kept because onSetSuccess receives no description; this is the description being set, and it
     * is later sent.
     */
    public final SessionDescription sessionDescription;

    @Override
    public final void onCreateFailure(String str) {
        switch (this.kind) {
            case 0: {
                Intrinsics.e(str, "error");
                Log.w("ChatRoom.Mesh", "创建本地描述失败 peer=" + this.peerId + ": " + str);
                return;
            }
        }
        Intrinsics.e(str, "error");
        Log.w("ChatRoom.Mesh", "创建本地描述失败 peer=" + this.peerId + ": " + str);
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        switch (this.kind) {
            case 0:
                onRemoteSdp(sessionDescription);
                return;
        }
        onLocalSdp(sessionDescription);
    }

    @Override
    public final void onSetFailure(String str) {
        switch (this.kind) {
            case 0: {
                Intrinsics.e(str, "error");
                Log.w("ChatRoom.Mesh", "设本地描述失败 peer=" + this.peerId + ": " + str);
                return;
            }
        }
        Intrinsics.e(str, "error");
        Log.w("ChatRoom.Mesh", "设本地描述失败 peer=" + this.peerId + ": " + str);
    }

    @Override
    public final void onSetSuccess() {
        // The send is posted rather than done here, so it runs on the room's handler instead of
        // inside the WebRTC callback. Kind 0 becomes SdpSendTask kind 0 (answer), and anything
        // else becomes kind 1 (offer).
        switch (this.kind) {
            case 0: {
                ChatRoom chatRoom = this.room;
                chatRoom.handler.post(new SdpSendTask(0, chatRoom, this.peerId, this.sessionDescription));
                return;
            }
        }
        ChatRoom chatRoom = this.room;
        chatRoom.handler.post(new SdpSendTask(1, chatRoom, this.peerId, this.sessionDescription));
    }

    private final void onLocalSdp(SessionDescription sessionDescription) {
    }

    private final void onRemoteSdp(SessionDescription sessionDescription) {
    }

    public LocalSdpObserver(
        int kind,
        ChatRoom room,
        String peerId,
        SessionDescription sessionDescription
    ) {
        this.kind = kind;
        this.peerId = peerId;
        this.room = room;
        this.sessionDescription = sessionDescription;
    }
}
