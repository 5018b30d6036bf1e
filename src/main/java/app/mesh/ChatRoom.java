/*
 * Keeps one WebRTC connection per peer id, all made by one factory and all sharing the local audio
 * track when there is one. start() must run first, because ensurePeer does nothing while the
 * factory is null. removePeer and close clear the per-peer maps and dispose of the native objects.
 */
package app.mesh;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.chatroom.ui.PeerLogger;
import app.chatroom.ui.PeerStateListener;
import app.chatroom.ui.SignalHandler;
import app.update.IceServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * 语音组网：每个对端一条 PeerConnection，共用一条本地音轨。信令经各回调交给房间会话，
 * 所有回调结果都投递到主线程的 handler 上处理。
 */
public final class ChatRoom {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public PeerConnectionFactory factory;
    public AudioSource audioSource;
    public AudioTrack localTrack;
    /** 有麦克风权限时采集本地音频；否则只收不发。 */
    public boolean captureEnabled;
    /** start() 建好了工厂，可以建连接。 */
    public boolean ready;
    /** 能采集本地音频（建好了工厂且允许采集）。 */
    public boolean micAvailable;

    public SignalHandler sdpHandler;
    public SignalHandler iceHandler;
    public PeerStateListener peerStateListener;
    public PeerLogger peerLogger;

    /**
     * Insertion-ordered, so close() visits peers in the order they were added.
     */
    public final Map<String, PeerState> peers = new LinkedHashMap<>();
    public final Map<String, MediaStreamTrack> remoteAudioTracks = new LinkedHashMap<>();
    /** STUN URLs from the server's "self" message. */
    public List<String> stunUrls = Collections.emptyList();
    /** TURN servers from the server's "self" message; used only by the fallback. */
    public List<IceServer> turnServers = Collections.emptyList();
    /** Peers whose connection already got the TURN servers. */
    public final Set<String> turnInjected = new HashSet<>();

    public ChatRoom(Context context) {
        this.context = context;
    }

    public void start() {
        // Without the grant, micAvailable below is false even when the factory builds.
        captureEnabled = ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
        // Catching Throwable also covers errors, not only exceptions; on failure ready stays
        // false, and ensurePeer later returns without building anything.
        try {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                    .createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            ready = true;
        } catch (Throwable e) {
            Log.w("ChatRoom.Mesh", "建 PeerConnectionFactory 失败", e);
        }
        micAvailable = ready && captureEnabled;
    }

    /** Creates the connection to peerId unless it exists; the offering side is the impolite one. */
    public void ensurePeer(String peerId, boolean weOffer) {
        // A second call for the same peer id is a no-op, so an existing connection and its
        // negotiation state are never replaced.
        if (peers.containsKey(peerId) || factory == null) return;
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // Only STUN urls go into the first configuration; the TURN list is not read here.
        for (String url : stunUrls) servers.add(PeerConnection.IceServer.builder(url).createIceServer());
        PeerConnection pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(servers),
                new PeerEventObserver(peerId, this));
        if (pc == null) {
            Log.w("ChatRoom.Mesh", "建 PeerConnection 失败 peer=" + peerId);
            return;
        }
        // A peer created while localTrack is null gets no sending track from this call.
        if (localTrack != null) pc.addTrack(localTrack, Collections.singletonList("cr-stream"));
        PeerState state = new PeerState();
        state.connection = pc;
        // For example, ensurePeer("b", true) stores ignoreOffer = true, which renegotiate later
        // reads to pick this side as the one that offers again.
        state.ignoreOffer = weOffer;
        peers.put(peerId, state);
    }

    public void startOffer(String peerId) {
        PeerState state = peers.get(peerId);
        if (state == null || state.connection == null) return;
        state.makingOffer = true;
        state.connection.createOffer(new OfferSdpObserver(state, state.connection, peerId, this), new MediaConstraints());
    }

    /**
     * New ICE credentials, so a changed configuration (TURN) takes effect. Only the offering side
     * offers again; the other side answers that offer with its new configuration.
     */
    public void renegotiate(String peerId) {
        PeerState state = peers.get(peerId);
        if (state == null || state.connection == null) return;
        state.connection.restartIce();
        if (state.ignoreOffer) startOffer(peerId);
    }

    public void removePeer(String peerId) {
        // The maps are cleared even when no PeerState exists, so a stray peer id leaves nothing
        // behind; dispose runs last.
        PeerState state = peers.remove(peerId);
        remoteAudioTracks.remove(peerId);
        turnInjected.remove(peerId);
        if (state != null && state.connection != null) state.connection.dispose();
    }

    public void setMuted(boolean muted) {
        if (localTrack != null) localTrack.setEnabled(!muted);
    }

    /** Closes every connection and releases the local audio; safe to call more than once. */
    public void close() {
        // The keys are copied first because removePeer removes from peers during the loop, and
        // iterating the map itself would throw ConcurrentModificationException.
        for (String peerId : new ArrayList<>(peers.keySet())) removePeer(peerId);
        // Track before source before factory, the reverse of creation order; each field is nulled
        // so a second close skips it.
        if (localTrack != null) localTrack.dispose();
        localTrack = null;
        if (audioSource != null) audioSource.dispose();
        audioSource = null;
        if (factory != null) factory.dispose();
        factory = null;
        ready = false;
    }
}
