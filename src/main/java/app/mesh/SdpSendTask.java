/*
 * Sends a local description for one peer over the room's sdpHandler, labelled "answer" for kind 0
 * and "offer" for any other kind. LocalSdpObserver posts it once setLocalDescription succeeds.
 */
package app.mesh;

import app.chatroom.ui.SignalHandler;

import org.webrtc.SessionDescription;

/** 发送本地 SDP 信令：kind 0 发 answer，否则发 offer。 */
public final class SdpSendTask implements Runnable {
    public final int kind;
    public final ChatRoom room;
    public final String peerId;
    public final SessionDescription sessionDescription;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SignalHandler signalHandler = this.room.sdpHandler;
                // With no handler set, the description is dropped.
                if (signalHandler != null) {
                    String str = this.sessionDescription.description;
                    // Null description text is sent as an empty string, so sendSdp never receives
                    // null.
                    if (str == null) {
                        str = "";
                    }
                    signalHandler.sendSdp(this.peerId, "answer", str);
                }
                return;
            }
        }
        SignalHandler signalHandler = this.room.sdpHandler;
        if (signalHandler != null) {
            String str = this.sessionDescription.description;
            if (str == null) {
                str = "";
            }
            signalHandler.sendSdp(this.peerId, "offer", str);
        }
    }

    public SdpSendTask(
        int kind,
        ChatRoom room,
        String peerId,
        SessionDescription sessionDescription
    ) {
        this.kind = kind;
        this.room = room;
        this.peerId = peerId;
        this.sessionDescription = sessionDescription;
    }
}
