/*
 * Tests the WebRTC voice mesh that ChatRoom builds between room members, with offers, answers and
 * ICE candidates carried by the signal messages a RoomSession handles. Two tests run whole
 * activities against a local SignalServer reached through the chatroom.signal system property; one
 * of them sets webrtc.directPath to blocked to force the TURN fallback. The other tests build a
 * session by hand in startMesh. They feed server messages straight into a SignalHandler and read
 * what the app sent from a WebSocket that records each outgoing text in the sent list. tearDown
 * leaves any hand-built session, stops the server and resets both system properties so no setting
 * leaks into the next test.
 */
package com.raldelor.android;

import static com.raldelor.android.TestSupport.enter;
import static com.raldelor.android.TestSupport.fastForward;
import static com.raldelor.android.TestSupport.grantMic;
import static com.raldelor.android.TestSupport.idle;
import static com.raldelor.android.TestSupport.idleUntil;
import static com.raldelor.android.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import R.BackgroundTask;
import R.PeerInfo;
import R.RoomSession;
import R.SessionTask;
import R.SignalClient;
import R.TrueCondition;
import app.chatroom.ui.SignalHandler;
import app.mesh.ChatRoom;
import app.mesh.PeerState;
import app.update.IceServer;
import standin.SignalServer;

/** The voice mesh between members, and the rules of who offers, queued candidates and TURN. */
@RunWith(RobolectricTestRunner.class)
public class MeshTest {
    private SignalServer server;
    private MainActivity activity;
    private RoomSession session;
    /**
     * The handler given to the signal client for server messages. Tests call invoke on it to
     * inject joined, peer-joined and signal messages.
     */
    private SignalHandler dispatcher;
    /**
     * Each text the recording socket sends is appended here. sdpSent holds the list's own lock
     * while streaming it, as iterating a synchronized list requires.
     */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        grantMic();
    }

    @After
    public void tearDown() {
        // Only startMesh sets session; the activity-driven tests leave their members' sessions to
        // the activities.
        if (session != null) session.leave();
        if (server != null) server.stop();
        // Resets the signal URL to port 1 instead of clearing it, so a later test that starts no
        // server is not pointed at this test's port.
        System.setProperty("chatroom.signal", "ws://127.0.0.1:1/ws");
        System.clearProperty("webrtc.directPath");
    }

    /**
     * Launches a member, enters the shared passphrase and waits until the room view shows, meaning
     * the join was accepted. The mic was granted in setUp, so no permission prompt interrupts.
     */
    private static MainActivity join() {
        MainActivity member = launch();
        enter(member, "voice-room");
        idleUntil("the room", () -> member.roomRoot.getVisibility() == View.VISIBLE);
        return member;
    }

    @Test
    public void twoMembersConnectAndKeepEachOthersAudio() {
        // Port 0 lets the server pick a free port, and port() reports it so the property can point
        // the activities at it.
        server = SignalServer.start(0, new SignalServer.Settings());
        System.setProperty("chatroom.signal", "ws://127.0.0.1:" + server.port() + "/ws");
        MainActivity first = join();
        MainActivity second = join();
        // Each member's session token is the key the other side uses in peers, turnStates and
        // remoteAudioTracks.
        String firstId = first.session.token;
        String secondId = second.session.token;
        // turnStates holds a connection state string per peer. Both sides must report connected
        // before the audio checks run.
        idleUntil("both connected", () -> "connected".equals(first.session.turnStates.get(secondId))
                && "connected".equals(second.session.turnStates.get(firstId)));
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, first.mesh.peers.get(secondId).connection.connectionState());
        assertTrue(first.mesh.remoteAudioTracks.containsKey(secondId));
        assertTrue(second.mesh.remoteAudioTracks.containsKey(firstId));

        // Advances past the fallback delay. Because the direct path already connected, neither
        // member may have added TURN servers.
        fastForward(5_000);
        assertTrue("a connected peer gets no TURN", first.mesh.turnInjected.isEmpty() && second.mesh.turnInjected.isEmpty());

        // Exiting the second member must make the first drop its peer entry and the remote audio
        // track kept for it.
        second.findViewById(R.id.exit_btn).performClick();
        idleUntil("peer-left", () -> first.mesh.peers.isEmpty());
        assertFalse(first.mesh.remoteAudioTracks.containsKey(secondId));
    }

    @Test
    public void whereDirectPathsFailTheOfferingSideRenegotiatesThroughTurn() {
        // Set before any member launches, so every connection the members build sees direct paths
        // blocked.
        System.setProperty("webrtc.directPath", "blocked");
        server = SignalServer.start(0, new SignalServer.Settings());
        System.setProperty("chatroom.signal", "ws://127.0.0.1:" + server.port() + "/ws");
        MainActivity first = join();
        MainActivity second = join();
        String firstId = first.session.token;
        String secondId = second.session.token;
        // remoteSet on both sides shows the first offer and answer were applied, even though no
        // media path exists yet.
        idleUntil("the first offer and answer", () -> first.mesh.peers.get(secondId).remoteSet
                && second.mesh.peers.get(firstId).remoteSet);
        // A short extra wait confirms the connection stays NEW instead of moving on, since the
        // blocked direct path cannot connect.
        idle(200);
        assertEquals(PeerConnection.PeerConnectionState.NEW, first.mesh.peers.get(secondId).connection.connectionState());

        fastForward(5_000); // both members' fallback timers fire together
        // Each member injects TURN only for its one peer, and both then reach connected through
        // it.
        assertEquals(Set.of(secondId), first.mesh.turnInjected);
        assertEquals(Set.of(firstId), second.mesh.turnInjected);
        idleUntil("both connected through TURN", () -> "connected".equals(first.session.turnStates.get(secondId))
                && "connected".equals(second.session.turnStates.get(firstId)));
    }

    /** A room session of its own, whose signal client's socket keeps what the app sends. */
    private void startMesh() {
        activity = launch();
        // ChatRoom and RoomSession are built by hand instead of through enter, so no signal server
        // or permission round trip is involved.
        ChatRoom mesh = new ChatRoom(activity);
        mesh.start();
        activity.mesh = mesh;
        session = new RoomSession(activity, mesh, activity);
        mesh.sdpHandler = new SignalHandler(session, 0);
        mesh.iceHandler = new SignalHandler(session, 1);
        dispatcher = new SignalHandler(session, 2);
        session.signal = new SignalClient(new SessionTask(0, session), dispatcher, new SessionTask(1, session),
                new TrueCondition(), new SignalHandler(session, 3));
        // Marking the client connected and swapping in the recording socket lets the session send
        // without a server. send returns true, so every message counts as delivered.
        session.signal.connected = true;
        session.signal.socket = new WebSocket() {
            @Override public Request request() { return null; }
            @Override public long queueSize() { return 0; }
            @Override public boolean send(String text) { sent.add(text); return true; }
            @Override public boolean send(ByteString bytes) { return false; }
            @Override public boolean close(int code, String reason) { return true; }
            @Override public void cancel() {}
        };
    }

    /**
     * Wraps the checked JSONException so json can serve as a stream mapping function; an
     * unparsable sent message fails the test.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The SDP messages of one type the app sent to peerId. */
    private long sdpSent(String type, String peerId) {
        // Keeps the parsed messages addressed to peerId whose data.sdp has the given type.
        // Candidate messages carry no sdp and drop out at the null check.
        synchronized (sent) {
            return sent.stream().map(MeshTest::json).filter(m -> m.optString("to").equals(peerId))
                    .map(m -> m.optJSONObject("data").optJSONObject("sdp"))
                    .filter(sdp -> sdp != null && sdp.optString("type").equals(type)).count();
        }
    }

    @Test
    public void onlyPeersThatJoinedLaterGetAnOffer() throws Exception {
        startMesh();
        // Measured against the local joinedAt of 1000: earlier (900) and same (1000) must get no
        // offer from this side, while later (1100) and the newcomer (2000) must. A tie produces no
        // offer here.
        JSONArray members = new JSONArray()
                .put(new JSONObject().put("peerId", "earlier").put("joinedAt", 900))
                .put(new JSONObject().put("peerId", "later").put("joinedAt", 1_100))
                .put(new JSONObject().put("peerId", "same").put("joinedAt", 1_000));
        dispatcher.invoke(new JSONObject().put("type", "joined").put("peerId", "me").put("joinedAt", 1_000)
                .put("members", members));
        dispatcher.invoke(new JSONObject().put("type", "peer-joined").put("peerId", "newcomer").put("joinedAt", 2_000));
        // Every listed member plus the newcomer gets a peer entry whether or not this side offers
        // to it: 3 + 1 = 4.
        assertEquals(4, session.mesh.peers.size());
        idleUntil("the offers", () -> sdpSent("offer", "later") == 1 && sdpSent("offer", "newcomer") == 1);
        // The extra wait gives any wrongly scheduled offer to earlier or same time to be sent
        // before the test asserts there is none.
        idle(200);
        assertEquals(0, sdpSent("offer", "earlier"));
        assertEquals(0, sdpSent("offer", "same"));
    }

    @Test
    public void candidatesWaitForTheRemoteOfferThenAnAnswerIsMade() throws Exception {
        startMesh();
        JSONObject candidate = new JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host")
                .put("sdpMid", "0").put("sdpMLineIndex", 0);
        // The first message from caller is a candidate, so the peer is created on demand and the
        // candidate is queued because no remote description exists yet.
        dispatcher.invoke(new JSONObject().put("type", "signal").put("from", "caller")
                .put("data", new JSONObject().put("candidate", candidate)));
        PeerState caller = session.mesh.peers.get("caller");
        assertNotNull("a peer signalling first is created", caller);
        assertEquals(1, caller.pendingCandidates.size());

        // Applying the offer must flush the queued candidate into the connection and produce
        // exactly one answer back to caller.
        dispatcher.invoke(new JSONObject().put("type", "signal").put("from", "caller")
                .put("data", new JSONObject().put("sdp", new JSONObject().put("type", "offer").put("sdp", remoteOffer()))));
        idleUntil("the answer", () -> sdpSent("answer", "caller") == 1);
        assertTrue(caller.remoteSet);
        assertTrue(caller.pendingCandidates.isEmpty());
    }

    @Test
    public void theOfferingSideIgnoresAnOfferThatCollidesWithItsOwn() throws Exception {
        startMesh();
        // Passing true makes this side the offerer, the role the turn test contrasts with the
        // answering peer created with false. With makingOffer set, an incoming offer is a
        // collision.
        session.mesh.ensurePeer("later", true);
        PeerState later = session.mesh.peers.get("later");
        later.makingOffer = true;
        dispatcher.invoke(new JSONObject().put("type", "signal").put("from", "later")
                .put("data", new JSONObject().put("sdp", new JSONObject().put("type", "offer").put("sdp", remoteOffer()))));
        idle(200);
        // The colliding offer must be dropped: the signaling state stays STABLE, remoteSet stays
        // false and no answer is sent.
        assertEquals(PeerConnection.SignalingState.STABLE, later.connection.signalingState());
        assertFalse(later.remoteSet);
        assertEquals(0, sdpSent("answer", "later"));
    }

    /** An offer made by another connection, as the other member's app would send it. */
    private String remoteOffer() {
        // A separate connection from the same factory, with no ICE servers and an observer bound
        // to a throwaway ChatRoom rather than the session's mesh.
        PeerConnection other = session.mesh.factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(List.of()), new app.mesh.PeerEventObserver("x", new ChatRoom(activity)));
        AtomicReference<String> sdp = new AtomicReference<>();
        // The audio track gives the offer an audio section, as a member's real offer would have.
        other.addTrack(session.mesh.factory.createAudioTrack("other", session.mesh.factory.createAudioSource(new MediaConstraints())), List.of("s"));
        other.createOffer(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) { sdp.set(description.description); }
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String error) {}
            @Override public void onSetFailure(String error) {}
        }, new MediaConstraints());
        // createOffer completes through its callback; the AtomicReference carries the SDP back to
        // the test thread.
        idleUntil("the remote offer", () -> sdp.get() != null);
        return sdp.get();
    }

    @Test
    public void turnIsInjectedOnceAndOnlyWhenTheDirectPathFailedAndServersExist() throws Exception {
        startMesh();
        // joined and the peer entries are set directly, as if the join had completed. The name
        // given to each PeerInfo is what the final toast shows.
        session.joined = true;
        ChatRoom mesh = session.mesh;
        // direct and stuck are created as offering peers, and answering as the answering side.
        for (String peerId : new String[]{"direct", "stuck", "answering"}) {
            session.peers.put(peerId, new PeerInfo(peerId, "小明", false, 0L));
            mesh.ensurePeer(peerId, !peerId.equals("answering"));
        }
        // Only direct is marked connected. stuck and answering have no state at all, which the
        // task treats as a failed direct path.
        session.turnStates.put("direct", "connected");

        // turnServers is still unset, so running the task for the stuck peer injects nothing.
        new BackgroundTask(session, 0, "stuck").run();
        assertTrue("no TURN servers, nothing to inject", mesh.turnInjected.isEmpty());

        // One TURN server, with a mutable URL list. From here on the task has something to inject.
        mesh.turnServers = List.of(new IceServer(new ArrayList<>(List.of("turn:127.0.0.1:3478")), "u", "p"));
        new BackgroundTask(session, 0, "direct").run();
        assertTrue(mesh.turnInjected.isEmpty());
        // Injection for stuck adds it to turnInjected, and as the offering side it renegotiates
        // with exactly one new offer.
        new BackgroundTask(session, 0, "stuck").run();
        assertEquals(Set.of("stuck"), mesh.turnInjected);
        idleUntil("the renegotiation", () -> sdpSent("offer", "stuck") == 1);
        // Running the task again for stuck must neither inject nor offer a second time.
        new BackgroundTask(session, 0, "stuck").run();
        idle(200);
        assertEquals("only once per peer", 1, sdpSent("offer", "stuck"));
        assertEquals(0, sdpSent("offer", "direct"));
        // For the answering peer the task still records an injection but sends no offer, leaving
        // that to the other side.
        new BackgroundTask(session, 0, "answering").run();
        idle(200);
        assertEquals("the side that answers restarts ICE but sends no offer", Set.of("stuck", "answering"), mesh.turnInjected);
        assertEquals(0, sdpSent("offer", "answering"));

        // After 15 more seconds of simulated time without a connection, the latest toast names the
        // member given in PeerInfo.
        fastForward(15_000);
        assertEquals("和「小明」的语音没连上", ShadowToast.getTextOfLatestToast());
    }
}
