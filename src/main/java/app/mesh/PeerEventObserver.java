/*
 * Receives the callbacks of one peer's PeerConnection and hands the useful ones to the room's
 * handler as MeshTask kinds. Kind 0 is a new local ICE candidate, kind 1 a connection-state
 * change, kind 2 comes from onTrack and kind 3 from onAddTrack. ICE connection changes and
 * renegotiation requests are only logged, and the remaining callbacks do nothing. Every task
 * carries the peer id given at construction, so one instance serves exactly one peer.
 */
package app.mesh;

import android.util.Log;

import java.util.Locale;

import b0.Intrinsics;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

/**
 * 单个对端 PeerConnection 的事件观察者，把回调转交 handler 处理。
 */
public final class PeerEventObserver implements PeerConnection.Observer {
    public final String peerId;
    public final ChatRoom room;

    @Override
    public final void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
        ChatRoom chatRoom = this.room;
        // Passing the receiver with the ChatRoom second selects the (payload, room, text, kind)
        // MeshTask constructor. Kind 3 then reads the track straight from the receiver.
        chatRoom.handler.post(new MeshTask(rtpReceiver, chatRoom, this.peerId, 3));
    }

    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState state) {
        // A null state is reported as "unknown", so the listener never receives a null string.
        // Lower case, as the TURN fallback compares with "connected" and "completed".
        String name = state != null ? state.name().toLowerCase(Locale.ROOT) : null;
        if (name == null) {
            name = "unknown";
        }
        ChatRoom chatRoom = this.room;
        // Here the ChatRoom comes first, which selects the other MeshTask constructor; room and
        // peer id end up in the same fields either way. Example: CONNECTED arrives as "connected".
        chatRoom.handler.post(new MeshTask(chatRoom, this.peerId, name, 1));
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public final void onIceCandidate(IceCandidate candidate) {
        Intrinsics.e(candidate, "candidate");
        ChatRoom chatRoom = this.room;
        chatRoom.handler.post(new MeshTask(chatRoom, this.peerId, candidate, 0));
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        Log.i("ChatRoom.Mesh", "ICE 状态 peer=" + this.peerId + " → " + state);
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean z) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public final void onRemoveTrack(RtpReceiver rtpReceiver) {
    }

    @Override
    public final void onRenegotiationNeeded() {
        Log.d("ChatRoom.Mesh", "renegotiationNeeded peer=" + this.peerId + "（忽略：协商由 joinedAt 决定）");
    }

    @Override
    public final void onSelectedCandidatePairChanged(CandidatePairChangeEvent candidatePairChangeEvent) {
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState state) {
    }

    @Override
    public final void onTrack(RtpTransceiver rtpTransceiver) {
        ChatRoom chatRoom = this.room;
        // Kind 2 reaches the track through the transceiver's receiver, whereas onAddTrack passes
        // the receiver itself.
        chatRoom.handler.post(new MeshTask(rtpTransceiver, chatRoom, this.peerId, 2));
    }

    public PeerEventObserver(String str, ChatRoom chatRoom) {
        this.peerId = str;
        this.room = chatRoom;
    }
}
