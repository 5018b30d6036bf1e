package app.mesh;

import java.util.ArrayList;

import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;

/**
 * 单个对端（remote peer）在本房间的内部状态。
 */
public final class PeerState {
    /**
     * Null until a connection exists for this peer; RemoteDescriptionTask checks for null before
     * using it.
     */
    public PeerConnection connection;
    public AudioTrack audioTrack;
    /** 当前是否正在创建本地 offer。 */
    public boolean makingOffer;
    /** 远端 SDP 是否已设好。 */
    public boolean remoteSet;
    public boolean ignoreOffer;
    /** remoteSet 之前到达的 ICE 候选，待远端就绪后补加。 */
    public final ArrayList pendingCandidates = new ArrayList();
}
