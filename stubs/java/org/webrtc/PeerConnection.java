// Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot load on the JVM: signalling only, no media.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

// State changes happen at once on the caller's thread; observers hear of them later, in order,
// on the factory's signalling thread.
public class PeerConnection {
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onConnectionChange(PeerConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

    void onRemoveTrack(RtpReceiver receiver);

    void onTrack(RtpTransceiver transceiver);
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(url);
    }

    public static class Builder {
      private final String url;
      private String username = "";
      private String password = "";

      private Builder(String url) {
        this.url = url;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(Collections.singletonList(url), username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private static final AtomicInteger COUNT = new AtomicInteger();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String ICE_CHARS =
      "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";

  private final Executor signaling;
  private final Observer observer;
  private final int port = 50000 + COUNT.incrementAndGet() % 10000;
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private int sessionVersion;
  private String ufrag;
  private String pwd;
  private List<IceServer> iceServers;
  private final List<RtpSender> senders = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private PeerConnectionState connectionState = PeerConnectionState.NEW;
  private boolean gatherPending = true;
  private boolean connected;
  private boolean remoteTrackAdded;
  private boolean relayGathered;

  PeerConnection(Executor signaling, RTCConfiguration config, Observer observer) {
    this.signaling = signaling;
    this.observer = observer;
    this.iceServers = servers(config);
    newIceCredentials();
  }

  /**
   * The constraints are ignored, and the offer is always the minimal audio-only SDP from buildSdp,
   * unlike the library, which builds it natively from the connection's transceivers and
   * constraints.
   */
  public synchronized void createOffer(SdpObserver obs, MediaConstraints constraints) {
    if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
      String error = "createOffer failed: wrong state " + signalingState;
      post(() -> { if (obs != null) obs.onCreateFailure(error); });
      return;
    }
    SessionDescription sd = new SessionDescription(SessionDescription.Type.OFFER, buildSdp("0"));
    post(() -> { if (obs != null) obs.onCreateSuccess(sd); });
  }

  public synchronized void createAnswer(SdpObserver obs, MediaConstraints constraints) {
    if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      String error = "createAnswer failed: wrong state " + signalingState;
      post(() -> { if (obs != null) obs.onCreateFailure(error); });
      return;
    }
    String mid = attribute(remoteDescription.description, "a=mid:");
    SessionDescription sd = new SessionDescription(
        SessionDescription.Type.ANSWER, buildSdp(mid != null ? mid : "0"));
    post(() -> { if (obs != null) obs.onCreateSuccess(sd); });
  }

  public synchronized void setLocalDescription(SdpObserver obs, SessionDescription sd) {
    SignalingState next = nextState(sd, true);
    if (next == null) {
      setFailure(obs, "setLocalDescription", sd);
      return;
    }
    localDescription = sd;
    changeState(next);
    post(() -> { if (obs != null) obs.onSetSuccess(); });
    if (gatherPending) {
      gatherPending = false;
      gather();
    }
    maybeConnect();
  }

  public synchronized void setRemoteDescription(SdpObserver obs, SessionDescription sd) {
    // The only check on validity is a leading v=0 and an m=audio line, whereas the library parses
    // the whole SDP.
    if (signalingState != SignalingState.CLOSED && (sd == null || !looksLikeSdp(sd.description))) {
      post(() -> { if (obs != null) obs.onSetFailure("setRemoteDescription failed: not a valid SDP"); });
      return;
    }
    SignalingState next = nextState(sd, false);
    if (next == null) {
      setFailure(obs, "setRemoteDescription", sd);
      return;
    }
    remoteDescription = sd;
    changeState(next);
    if (!remoteTrackAdded) addRemoteTrack(sd.description);
    post(() -> { if (obs != null) obs.onSetSuccess(); });
    maybeConnect();
  }

  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (signalingState == SignalingState.CLOSED || remoteDescription == null
        || candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
      return false;
    }
    remoteCandidates.add(candidate);
    maybeConnect();
    return true;
  }

  /**
   * A null track gives null and null streamIds count as none, where the library throws; also
   * unlike the library, no onRenegotiationNeeded follows.
   */
  public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (signalingState == SignalingState.CLOSED || track == null) return null;
    RtpSender sender = new RtpSender(track, streamIds == null ? List.of() : List.copyOf(streamIds));
    senders.add(sender);
    return sender;
  }

  public synchronized boolean setConfiguration(RTCConfiguration config) {
    if (signalingState == SignalingState.CLOSED) return false;
    List<IceServer> next = servers(config);
    if (!urls(next).equals(urls(iceServers))) gatherPending = true;
    iceServers = next;
    return true;
  }

  public synchronized void restartIce() {
    if (signalingState == SignalingState.CLOSED) return;
    newIceCredentials();
    gatherPending = true;
  }

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  public synchronized PeerConnectionState connectionState() {
    return connectionState;
  }

  public synchronized void close() {
    if (signalingState == SignalingState.CLOSED) return;
    signalingState = SignalingState.CLOSED;
    connectionState = PeerConnectionState.CLOSED;
    notify(o -> o.onSignalingChange(SignalingState.CLOSED));
    notify(o -> o.onIceConnectionChange(IceConnectionState.CLOSED));
    notify(o -> o.onConnectionChange(PeerConnectionState.CLOSED));
  }

  /**
   * This only closes, whereas the library also disposes the senders, receivers and transceivers
   * and frees its native connection.
   */
  public void dispose() {
    close();
  }

  // ---- internals ----

  /** The state a description of this kind leads to from the current one, or null if not allowed. */
  private SignalingState nextState(SessionDescription sd, boolean local) {
    // PRANSWER and ROLLBACK descriptions fall through to null and fail here, while the library
    // accepts both.
    if (sd == null || sd.type == null || sd.description == null) return null;
    SignalingState s = signalingState;
    SignalingState mine = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState theirs = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    if (sd.type == SessionDescription.Type.OFFER && (s == SignalingState.STABLE || s == mine)) return mine;
    if (sd.type == SessionDescription.Type.ANSWER && s == theirs) return SignalingState.STABLE;
    return null;
  }

  private void setFailure(SdpObserver obs, String what, SessionDescription sd) {
    String error = signalingState == SignalingState.CLOSED
        ? what + " failed: the connection is closed"
        : what + " failed: wrong state " + signalingState + " for "
            + (sd == null || sd.type == null ? "a missing description" : sd.type.canonicalForm());
    post(() -> { if (obs != null) obs.onSetFailure(error); });
  }

  private void changeState(SignalingState next) {
    if (next == signalingState) return;
    signalingState = next;
    notify(o -> o.onSignalingChange(next));
  }

  /**
   * The connection is declared with no ICE checks once both descriptions are set, signalling is
   * stable and at least one remote candidate is known; the library connects only after
   * connectivity checks succeed.
   */
  private void maybeConnect() {
    if (connected || localDescription == null || remoteDescription == null
        || signalingState != SignalingState.STABLE || remoteCandidates.isEmpty()) {
      return;
    }
    // -Dwebrtc.directPath=blocked stands for a network where direct paths fail: then only a relay
    // candidate, gathered here from a turn: server or received from the other end, connects.
    if ("blocked".equals(System.getProperty("webrtc.directPath")) && !relayGathered
        && remoteCandidates.stream().noneMatch(c -> c.sdp.contains(" typ relay"))) {
      return;
    }
    connected = true;
    connectionState = PeerConnectionState.CONNECTED;
    notify(o -> o.onIceConnectionChange(IceConnectionState.CHECKING));
    notify(o -> o.onConnectionChange(PeerConnectionState.CONNECTING));
    notify(o -> o.onIceConnectionChange(IceConnectionState.CONNECTED));
    notify(o -> o.onConnectionChange(PeerConnectionState.CONNECTED));
  }

  /**
   * No network is probed: the candidates are one loopback host candidate plus one relay for each
   * turn:/turns: URL, whose server is never contacted, unlike the library's real gathering.
   */
  private void gather() {
    List<IceCandidate> found = new ArrayList<>();
    found.add(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
    for (String url : urls(iceServers)) {
      if (url.startsWith("turn:") || url.startsWith("turns:")) {
        relayGathered = true;
        int n = found.size() + 1;
        found.add(new IceCandidate("0", 0, "candidate:" + n + " 1 udp 41885439 " + host(url) + " "
            + (port + n) + " typ relay raddr 127.0.0.1 rport " + port));
      }
    }
    notify(o -> o.onIceGatheringChange(IceGatheringState.GATHERING));
    for (IceCandidate c : found) notify(o -> o.onIceCandidate(c));
    notify(o -> o.onIceGatheringChange(IceGatheringState.COMPLETE));
  }

  private void addRemoteTrack(String sdp) {
    boolean sending = false;
    String msid = null;
    for (String line : sdp.split("\r?\n")) {
      line = line.trim();
      if (line.equals("a=sendrecv") || line.equals("a=sendonly")) sending = true;
      if (line.startsWith("a=msid:") && msid == null) msid = line.substring("a=msid:".length());
    }
    String[] ids = msid == null ? new String[0] : msid.trim().split("\\s+");
    if (!sending || ids.length < 2) return;
    remoteTrackAdded = true;
    AudioTrack track = new AudioTrack(ids[1]);
    RtpReceiver receiver = new RtpReceiver(track);
    RtpTransceiver transceiver = new RtpTransceiver(receiver);
    MediaStream[] streams = new MediaStream[0];
    if (!ids[0].equals("-")) {
      MediaStream stream = new MediaStream(ids[0]);
      stream.audioTracks.add(track);
      streams = new MediaStream[] {stream};
    }
    MediaStream[] reported = streams;
    notify(o -> o.onAddTrack(receiver, reported));
    notify(o -> o.onTrack(transceiver));
  }

  private String buildSdp(String mid) {
    sessionVersion++;
    StringBuilder b = new StringBuilder();
    line(b, "v=0");
    line(b, "o=- " + sessionId + " " + sessionVersion + " IN IP4 127.0.0.1");
    line(b, "s=-");
    line(b, "t=0 0");
    line(b, "a=group:BUNDLE " + mid);
    line(b, "m=audio 9 UDP/TLS/RTP/SAVPF 111");
    line(b, "c=IN IP4 0.0.0.0");
    line(b, "a=ice-ufrag:" + ufrag);
    line(b, "a=ice-pwd:" + pwd);
    line(b, "a=mid:" + mid);
    line(b, senders.isEmpty() ? "a=recvonly" : "a=sendrecv");
    for (RtpSender s : senders) {
      List<String> ids = s.streamIds.isEmpty() ? List.of("-") : s.streamIds;
      for (String id : ids) line(b, "a=msid:" + id + " " + s.track().id());
    }
    line(b, "a=rtcp-mux");
    line(b, "a=rtpmap:111 opus/48000/2");
    return b.toString();
  }

  private static void line(StringBuilder b, String text) {
    b.append(text).append("\r\n");
  }

  private static boolean looksLikeSdp(String sdp) {
    return sdp != null && sdp.startsWith("v=0") && attribute(sdp, "m=audio") != null;
  }

  /** The rest of the first line that starts with prefix, or null. */
  private static String attribute(String sdp, String prefix) {
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
    }
    return null;
  }

  private static String host(String url) {
    String h = url.substring(url.indexOf(':') + 1);
    int query = h.indexOf('?');
    if (query >= 0) h = h.substring(0, query);
    int colon = h.lastIndexOf(':');
    if (colon > 0 && !h.endsWith("]")) h = h.substring(0, colon);
    return h;
  }

  private static List<IceServer> servers(RTCConfiguration config) {
    return config == null || config.iceServers == null ? List.of() : new ArrayList<>(config.iceServers);
  }

  private static List<String> urls(List<IceServer> servers) {
    List<String> all = new ArrayList<>();
    for (IceServer s : servers) {
      if (s != null && s.urls != null) all.addAll(s.urls);
    }
    return all;
  }

  private void newIceCredentials() {
    ufrag = randomString(4);
    pwd = randomString(24);
  }

  private static String randomString(int length) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < length; i++) b.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
    return b.toString();
  }

  private void notify(Consumer<Observer> call) {
    post(() -> { if (observer != null) call.accept(observer); });
  }

  private void post(Runnable task) {
    try {
      signaling.execute(task);
    } catch (RejectedExecutionException disposed) {
      // The factory was disposed: nobody is listening any more.
    }
  }
}
