/*
 * Runs on the room's handler after a remote description is set for a peer. It marks the peer's
 * remote side ready, adds the ICE candidates held back until then, and creates an answer if the
 * description was an offer. RemoteSdpObserver posts it from onSetSuccess.
 */
package app.mesh;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import b0.Intrinsics;

import negotiation.AnswerSdpObserver;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * 远端 SDP 已设好：补加暂存的候选；若远端描述是 offer 则创建 answer。
 */
public final class RemoteDescriptionTask implements Runnable {
    public final PeerState state;
    public final ChatRoom room;
    public final String peerId;
    public final SessionDescription.Type type;

    @Override
    public final void run() {
        PeerState peerState = this.state;
        // Set before the flush, because PeerState holds back only the candidates that arrive
        // before remoteSet.
        peerState.remoteSet = true;
        this.room.getClass();
        ArrayList arrayList = peerState.pendingCandidates;
        if (!arrayList.isEmpty()) {
            PeerConnection peerConnection = peerState.connection;
            if (peerConnection != null) {
                Iterator iterator = arrayList.iterator();
                Intrinsics.d(iterator, "iterator(...)");
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    Intrinsics.d(next, "next(...)");
                    IceCandidate iceCandidate = (IceCandidate) next;
                    // Each candidate is tried on its own, so a candidate that throws is logged and
                    // the rest are still added.
                    try {
                        peerConnection.addIceCandidate(iceCandidate);
                    } catch (Throwable th) {
                        Log.w("ChatRoom.Mesh", "补候选失败 peer=".concat(this.peerId), th);
                    }
                }
                // Cleared only when a connection exists; with a null connection the candidates
                // stay queued.
                arrayList.clear();
            }
        }
        // A remote description of type answer needs no reply.
        if (this.type == SessionDescription.Type.OFFER) {
            PeerConnection peerConnection2 = peerState.connection;
            if (peerConnection2 != null) {
                peerConnection2.createAnswer(new AnswerSdpObserver(peerConnection2, this.peerId, this.room), new MediaConstraints());
            }
        }
    }

    public RemoteDescriptionTask(PeerState peerState, ChatRoom chatRoom, String str, SessionDescription.Type type) {
        this.state = peerState;
        this.room = chatRoom;
        this.peerId = str;
        this.type = type;
    }
}
