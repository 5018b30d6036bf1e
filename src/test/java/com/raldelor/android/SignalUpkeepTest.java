/*
 * Tests SignalClient and RoomSession upkeep by reading fields they expose, such as failureCount,
 * socketGeneration, connectionState, reconnecting, serverOffset and syncState. setUp builds a
 * fresh session and client for each test. tearDown makes the session leave and points
 * chatroom.signal at a loopback port. Some tests drive real sockets and use the main looper's
 * clock. Others run SignalTask and ClientEventTask instances directly, so each tick or message
 * happens at an exact point.
 */
package com.raldelor.android;

import static com.raldelor.android.TestSupport.fastForward;
import static com.raldelor.android.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import J.ClientEventTask;
import R.RoomSession;
import R.SessionTask;
import R.SignalClient;
import R.SignalTask;
import R.TrueCondition;
import app.chatroom.ui.SignalHandler;
import app.mesh.ChatRoom;

/**
 * Signalling upkeep (heartbeat, reconnect with back-off, connect timeout, clock offset) and the room
 * state rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalUpkeepTest {
    private MainActivity activity;
    private RoomSession session;
    private SignalClient client;

    @Before
    public void setUp() {
        activity = launch();
        // The session gets the activity and a ChatRoom on the same activity; the client built next
        // shares this session through all its tasks and handlers.
        session = new RoomSession(activity, new ChatRoom(activity), activity);
        client = new SignalClient(new SessionTask(0, session), new SignalHandler(session, 2),
                new SessionTask(1, session), new TrueCondition(), new SignalHandler(session, 3));
        session.signal = client;
        client.enabled = true;
    }

    @After
    public void tearDown() {
        session.leave();
        // Tests that connect without setting the property, such as
        // failedConnectsRetryAfterGrowingDelays, need every connect to fail, and port 1 on the
        // loopback address normally refuses connections.
        System.setProperty("chatroom.signal", "ws://127.0.0.1:1/ws");
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    private static void runDueUntil(BooleanSupplier condition) {
        // idle() runs only tasks that are already due, so the real sleep gives socket threads time
        // to post their results. After ten seconds the wait gives up with an AssertionError.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void failedConnectsRetryAfterGrowingDelays() {
        client.connect();
        // Each entry is the delay before the retry after that failure, so the sixth and later
        // failures all wait 5000 ms.
        long[] expected = {300, 1000, 2000, 3000, 3000, 5000, 5000, 5000};
        for (int failure = 1; failure <= expected.length; failure++) {
            // A per-iteration copy, so the lambda captures an effectively final value.
            int failures = failure;
            runDueUntil(() -> client.failureCount == failures);
            int generation = client.socketGeneration;
            // For failure 1: after 299 ms the generation is unchanged, and the next millisecond
            // makes it generation + 1. The retry must fire at exactly 300 ms, not earlier and not
            // later.
            fastForward(expected[failure - 1] - 1);
            assertEquals("failure " + failure, generation, client.socketGeneration);
            fastForward(1);
            assertEquals("failure " + failure, generation + 1, client.socketGeneration);
        }
    }

    @Test
    public void aHandshakeWithoutAnswerIsAbandonedAfterFifteenSeconds() throws Exception {
        // The socket accepts TCP but never answers the WebSocket handshake, so only the 15 s
        // timeout can end the attempt.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("chatroom.signal", "ws://127.0.0.1:" + silent.getLocalPort() + "/ws");
            client.connect();
            try (Socket accepted = silent.accept()) {
                // At 14,999 ms nothing may fail yet. The 200 ms real sleep and the idle() give any
                // early failure time to show up before the assertion.
                fastForward(14_999);
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(0, client.failureCount);
                fastForward(1);
                runDueUntil(() -> client.failureCount == 1);
            }
        }
    }

    @Test
    public void anUnansweredHeartbeatReconnectsAfterTheGraceProbes() throws Exception {
        // The client is put straight into state 1 without a socket, so the heartbeat ticks below
        // run on that state.
        client.connectionState = 1;
        new SignalTask(2, client).run();
        assertTrue("the first tick waits for an answer", client.reconnecting);
        // The first tick leaves the client awaiting an answer. Any incoming message, even a plain
        // room message, clears that flag.
        new ClientEventTask(client, 0, "{\"type\":\"room\"}").run();
        assertFalse("any message answers it", client.reconnecting);

        new SignalTask(2, client).run();
        new SignalTask(2, client).run();
        // Trace: ticks two and three go unanswered and drop connectionState to 0, but failureCount
        // stays 0. Only ticks four and five raise it to 1.
        assertEquals("a grace probe is used up first", 0, client.connectionState);
        assertEquals(0, client.failureCount);
        new SignalTask(2, client).run();
        new SignalTask(2, client).run();
        assertEquals(1, client.failureCount);
    }

    @Test
    public void pingRepliesSetTheClockOffsetFromTheFastestRoundTrip() throws Exception {
        long now = System.currentTimeMillis();
        // Trace: with a 100 ms round trip the reply arrives at about now, so offset = 4,950 +
        // 100/2 = 5,000. The 30 ms delta absorbs the time spent handling the reply.
        pong(now + 4_950, now - 100);
        assertEquals(5_000, session.serverOffset, 30);
        // Round trip 3,000 ms would give 9,000 + 1,500 = 10,500, but a slower sample than 100 ms
        // is not taken.
        pong(now + 9_000, now - 3_000);
        assertEquals("a slower sample does not replace it", 5_000, session.serverOffset, 30);
        pong(now + 2_000, now - 20_000);
        assertEquals("a round trip over 10 s is ignored", 2, session.syncState);
        // Round trip 20 ms is faster than 100 ms, so 990 + 10 = 1,000 replaces the earlier offset.
        pong(now + 990, now - 20);
        assertEquals(1_000, session.serverOffset, 30);

        session.applyState(new JSONObject().put("sessionStarted", true).put("sessionStartedAt", now)
                .put("durationMs", 600_000));
        session.joined = true;
        activity.session = session;
        // A server clock one minute ahead leaves 9:00 of the 10-minute session, or 8:59 if a
        // second boundary passes first.
        session.serverOffset = 60_000;
        activity.updateRoomTimer();
        assertTrue(activity.roomTimer.getText().toString(), activity.roomTimer.getText().toString().matches("0(9:00|8:59)"));
        activity.session = null;
    }

    private void pong(long serverNow, long sentAt) throws Exception {
        new ClientEventTask(client, 0, new JSONObject().put("type", "pong").put("t", sentAt)
                .put("serverNow", serverNow).toString()).run();
    }

    @Test
    public void roomStateAndLimitsKeepTheirFallbacks() throws Exception {
        session.applyLimits(null);
        // Keys that are absent, or a null object, keep the defaults of 6 users and 10 minutes,
        // while the given freeCallMinutes is taken.
        session.applyLimits(new JSONObject().put("freeCallMinutes", 30));
        assertEquals(6, session.limits.maxUsers);
        assertEquals(30, session.limits.freeCallMinutes);
        assertEquals(10, session.limits.noteWindowMinutes);

        session.peers.put("p", null);
        long now = System.currentTimeMillis();
        // A durationMs of 0 falls back to 30 minutes. With one entry in peers, count is 2. Without
        // a ping sample, serverNow sets the offset to about 500.
        session.applyState(new JSONObject().put("hostId", "h").put("durationMs", 0).put("serverNow", now + 500));
        assertEquals(30 * 60_000L, session.state.durationMs);
        assertEquals(2, session.state.count);
        assertEquals(500, session.serverOffset, 30);
        // syncState 1 stands for a held ping sample, so a later serverNow no longer moves the
        // offset.
        session.syncState = 1;
        session.applyState(new JSONObject().put("serverNow", now + 9_000));
        assertEquals("a ping sample wins over serverNow", 500, session.serverOffset, 30);
        session.peers.clear();
    }
}
