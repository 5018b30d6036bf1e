/*
 * Runs work that the peer observers post to the room's handler. Kind 0 forwards an ICE candidate
 * to iceHandler, kind 1 forwards a connection-state string to peerStateListener, and kinds 2 and 3
 * store a remote audio track under the peer id. Both constructors put the ChatRoom in room and the
 * peer id in text and differ only in argument order, so PeerEventObserver can pass the ChatRoom
 * first or second. Any other kind does nothing.
 */
package app.mesh;

import app.chatroom.ui.PeerStateListener;
import app.chatroom.ui.SignalHandler;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

/**
 * 经 handler 执行的任务：kind 0–3 转发对端的 ICE 候选、连接状态，
 * 并登记远端音频轨道。
 */
public final class MeshTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object room;
    public final Object text;

    @Override
    public final void run() {
        // Kinds 0–3 expect a ChatRoom in room and the peer id in text.
        switch (this.kind) {
            case 0: {
                SignalHandler signalHandler = ((ChatRoom) this.room).iceHandler;
                // With no listener set the event is simply dropped; kind 1 behaves the same way.
                if (signalHandler != null) {
                    signalHandler.invoke((String) this.text, (IceCandidate) this.payload);
                }
                return;
            }
            case 1:
                PeerStateListener peerStateListener = ((ChatRoom) this.room).peerStateListener;
                if (peerStateListener != null) {
                    peerStateListener.invoke((String) this.text, (String) this.payload);
                }
                return;
            case 2:
                // Kind 2 comes from onTrack. A null transceiver or receiver leaves obj null, and
                // null fails the instanceof test, so nothing is stored.
                Object obj = null;
                RtpTransceiver rtpTransceiver = (RtpTransceiver) this.payload;
                MediaStreamTrack track;
                if (rtpTransceiver != null) {
                    RtpReceiver receiver = rtpTransceiver.getReceiver();
                    if (receiver != null) {
                        obj = receiver.track();
                    }
                }
                track = (MediaStreamTrack) obj;
                // Only audio tracks are kept and other tracks are ignored. Kind 3 from onAddTrack
                // can report the same track for the peer, and both paths write it under the same
                // peer id.
                if (track instanceof AudioTrack) {
                    ((ChatRoom) this.room).remoteAudioTracks.put((String) this.text, track);
                }
                return;
            case 3: {
                RtpReceiver rtpReceiver = (RtpReceiver) this.payload;
                MediaStreamTrack mediaStreamTrack;
                if (rtpReceiver != null) {
                    mediaStreamTrack = rtpReceiver.track();
                } else {
                    mediaStreamTrack = null;
                }
                if (mediaStreamTrack instanceof AudioTrack) {
                    ((ChatRoom) this.room).remoteAudioTracks.put((String) this.text, mediaStreamTrack);
                }
                return;
            }
        }
    }

    public MeshTask(
        Object payload,
        ChatRoom room,
        String str,
        int i5
    ) {
        this.kind = i5;
        this.payload = payload;
        this.room = room;
        this.text = str;
    }

    public MeshTask(
        Object room,
        Object text,
        Object payload,
        int kind
    ) {
        this.kind = kind;
        this.room = room;
        this.text = text;
        this.payload = payload;
    }
}
