/*
 * Tests a room as members see it, with one or two MainActivity instances joined through the gate
 * to a local SignalServer. Each test may change the server settings before calling startServer.
 * The helpers join a member and wait for the room view, render the member list as name:status
 * text, and have the host start the session and wait until each given member sees it started. The
 * tests cover the guard service, roster updates, who may start, the countdown and muting. They
 * also cover the time-up dialogs, leaving by exit, back, kick or activity destruction, a full
 * room, server error messages and reconnecting after the server drops.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import R.SignalClient;
import app.mesh.ChatRoom;
import standin.SignalServer;

/**
 * Rooms on the stand-in signal server (join, roster, host start, countdown, mic, time up, leave and
 * server errors), with two members where it takes two.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * The settings object is passed to the server when it starts, so a test changes its fields
     * before calling startServer.
     */
    private final SignalServer.Settings settings = new SignalServer.Settings();
    private SignalServer server;

    @Before
    public void setUp() {
        grantMic();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Resets the signal URL to port 1 so a later test that starts no server is not pointed at
        // this one's port.
        System.setProperty("chatroom.signal", "ws://127.0.0.1:1/ws");
    }

    private void startServer() {
        // Port 0 picks a free port, and the property is set before any member launches so that
        // members connect here.
        server = SignalServer.start(0, settings);
        System.setProperty("chatroom.signal", "ws://127.0.0.1:" + server.port() + "/ws");
    }

    private static MainActivity join(String passphrase) {
        MainActivity activity = launch();
        enter(activity, passphrase);
        idleUntil("the room view", () -> activity.roomRoot.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The member rows as "name:status". */
    private static String rows(MainActivity activity) {
        // The first row has no leading comma. An empty status renders as the name and a colon with
        // nothing after it, as an unmuted member does.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < activity.memberList.getChildCount(); i++) {
            View row = activity.memberList.getChildAt(i);
            rows.append(i == 0 ? "" : ",").append(text(row.findViewById(R.id.m_name))).append(':')
                    .append(text(row.findViewById(R.id.m_status)));
        }
        return rows.toString();
    }

    private static void start(MainActivity host, MainActivity... others) {
        host.startButton.performClick();
        // Each other member must see the started state too, not only the host.
        idleUntil("the start", () -> host.session.state.sessionStarted);
        for (MainActivity other : others) idleUntil("the start", () -> other.session.state.sessionStarted);
    }

    @Test
    public void joiningShowsTheRoomAndStartsTheGuardService() {
        startServer();
        MainActivity host = join("secret-room");
        // A lone first member is the host: start button shown, waiting notice hidden, its own row
        // muted and the mic button disabled until a start.
        assertEquals(View.GONE, host.gateRoot.getVisibility());
        assertEquals(host.getString(R.string.fa_room_count, 1), text(host.roomCount));
        assertEquals(View.VISIBLE, host.startButton.getVisibility());
        assertEquals(View.GONE, host.waitHost.getVisibility());
        assertEquals(host.getString(R.string.fa_supervisor_on), text(host.roomTimer));
        assertEquals("我:" + host.getString(R.string.fa_room_mic_muted), rows(host));
        assertFalse(host.micButton.isEnabled());
        // Joining starts RoomGuardService, which the application shadow records.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RoomGuardService.class.getName(), service.getComponent().getClassName());

        MainActivity member = join("secret-room");
        // The second member is not the host, so it sees the waiting notice instead of the start
        // button.
        assertEquals(View.GONE, member.startButton.getVisibility());
        assertEquals(View.VISIBLE, member.waitHost.getVisibility());
    }

    @Test
    public void rosterFollowsJoinsMutesAndLeaves() {
        startServer();
        MainActivity host = join("secret-room");
        MainActivity member = join("secret-room");
        idleUntil("two members", () -> text(host.roomCount).equals(host.getString(R.string.fa_room_count, 2)));
        // Before the start the host's own row is muted, while the other member appears as
        // robolectric with an empty status.
        assertEquals("我:已静音,robolectric:", rows(host));
        start(host, member);

        // Muting on the member's side must reach the host's roster.
        member.micButton.performClick();
        idleUntil("the mute", () -> rows(host).equals("我:已静音,robolectric:已静音"));
        member.findViewById(R.id.exit_btn).performClick();
        idleUntil("the leave", () -> text(host.roomCount).equals(host.getString(R.string.fa_room_count, 1)));
        assertEquals("我:已静音", rows(host));
    }

    @Test
    public void onlyTheHostStartsAndBothCountDown() {
        startServer();
        MainActivity host = join("secret-room");
        MainActivity member = join("secret-room");
        // A start tap from a non-host only shows a toast; after a wait the host is still not
        // started, so no start took effect.
        member.startButton.performClick();
        assertEquals(member.getString(R.string.fa_wait_host_start), ShadowToast.getTextOfLatestToast());
        idle(300);
        assertFalse(host.session.state.sessionStarted);

        start(host, member);
        // About a second after the start, the countdown from 60 minutes reads 60:00 or 59:5x. Both
        // members hold the same start time.
        idle(1100);
        for (MainActivity activity : new MainActivity[]{host, member}) {
            assertEquals(View.GONE, activity.startButton.getVisibility());
            assertTrue(text(activity.roomTimer), text(activity.roomTimer).matches("(59:5\\d|60:00)"));
        }
        assertEquals(host.session.state.sessionStartedAt, member.session.state.sessionStartedAt);
    }

    @Test
    public void micTogglesOnlyAfterStartAndTheOthersSeeIt() {
        startServer();
        MainActivity host = join("secret-room");
        MainActivity member = join("secret-room");
        // Before the start, the mic toggle is refused with the wait-for-host toast and the local
        // track stays disabled.
        host.micButton.performClick();
        assertEquals(host.getString(R.string.fa_wait_host_start), ShadowToast.getTextOfLatestToast());
        assertFalse(host.mesh.localTrack.enabled());

        start(host, member);
        // Starting enables the local track and the mic button.
        assertTrue(host.mesh.localTrack.enabled());
        assertTrue(host.micButton.isEnabled());
        host.micButton.performClick();
        assertFalse(host.mesh.localTrack.enabled());
        // The muted state is also exposed as the button's content description.
        assertEquals(host.getString(R.string.fa_room_mic_muted), host.micButton.getContentDescription());
        idleUntil("the mute", () -> rows(member).equals("我:已静音,robolectric:已静音"));
        host.micButton.performClick();
        assertTrue(host.mesh.localTrack.enabled());
        idleUntil("the unmute", () -> rows(member).equals("我:已静音,robolectric:"));
    }

    @Test
    public void timeUpShowsOneDialogWhoseButtonsOpenTheNoteOrLeave() {
        // With zero free minutes the time is up as soon as the host starts, so both members'
        // warnings fire.
        settings.freeCallMinutes = 0;
        startServer();
        MainActivity host = join("secret-room");
        MainActivity member = join("secret-room");
        host.startButton.performClick();
        idleUntil("the time-up dialogs", () -> host.timeWarned && member.timeWarned);
        // The extra wait gives any repeated dialog time to appear. Exactly two time-up dialogs,
        // one per member, shows none is repeated, and none of them can be cancelled.
        idle(1500);
        int timeUpDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shadowOf((AlertDialog) dialog).getTitle().toString().equals(host.getString(R.string.fa_time_up_title))) {
                timeUpDialogs++;
                assertFalse(shadowOf(dialog).isCancelable());
            }
        }
        assertEquals(2, timeUpDialogs);

        // The member leaves with "dismiss"; the host's "continue" opens the note dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog's context may wrap its activity, so the loop unwraps base contexts until it
            // reaches the MainActivity that owns the dialog.
            Context owner = dialog.getContext();
            while (!(owner instanceof MainActivity)) owner = ((ContextWrapper) owner).getBaseContext();
            ((AlertDialog) dialog).getButton(owner == host ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                    .performClick();
        }
        idle(100);
        // The member is back at the gate with no session, while the host keeps its session and now
        // shows the note dialog, identified by its text field.
        assertEquals(View.VISIBLE, member.gateRoot.getVisibility());
        assertNull(member.session);
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        assertNotNull(note.findViewById(R.id.rec_text));
        assertNotNull(host.session);
    }

    @Test
    public void leavingByExitBackOrKickReturnsToTheGate() throws Exception {
        startServer();
        MainActivity host = join("secret-room");
        MainActivity member = join("secret-room");
        start(host, member);
        // Toggles the mic once, so the exit is checked from a changed mic state: afterwards
        // micMuted is true and micForced false.
        member.micButton.performClick();

        member.findViewById(R.id.exit_btn).performClick();
        // Exit returns to the gate at once, without idling, and stops the guard service.
        assertEquals(View.VISIBLE, member.gateRoot.getVisibility());
        assertEquals(View.GONE, member.roomRoot.getVisibility());
        assertTrue(member.enterButton.isEnabled());
        assertTrue(member.micMuted);
        assertFalse(member.micForced);
        assertEquals(RoomGuardService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // host.members empties once the departure reaches the host.
        idleUntil("the server's peer-left", () -> host.members.isEmpty());

        enter(member, "secret-room");
        idleUntil("the room again", () -> member.roomRoot.getVisibility() == View.VISIBLE);
        // Back, pressed while in the room, leaves it too.
        member.onBackPressed();
        assertEquals(View.VISIBLE, member.gateRoot.getVisibility());

        // The kicked message is injected straight into the host's handler instead of coming from
        // the server.
        host.session.signal.messageHandler.invoke(new JSONObject().put("type", "kicked"));
        idleUntil("the kick", () -> host.gateRoot.getVisibility() == View.VISIBLE);
        assertEquals("连接断了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyingTheActivityInARoomLeavesAndStopsTheGuardService() {
        startServer();
        // setup() runs the activity's lifecycle up to resumed, and keeping the controller lets the
        // test destroy the activity itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        enter(activity, "secret-room");
        idleUntil("the room view", () -> activity.roomRoot.getVisibility() == View.VISIBLE);
        ChatRoom mesh = activity.mesh;
        // Destroying while in the room must release the mesh, whose factory becomes null, and stop
        // the guard service.
        controller.destroy();
        assertNull(mesh.factory);
        assertEquals(RoomGuardService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aFullRoomRefusesTheNextMember() {
        // With room for one, the second join is refused. Here the text shows a limit of 1, while
        // the injected room-full error below shows 6.
        settings.maxUsers = 1;
        startServer();
        join("secret-room");
        MainActivity late = launch();
        enter(late, "secret-room");
        idleUntil("the refusal", () -> late.gateError.getVisibility() == View.VISIBLE);
        assertEquals("这个房间已经满了（上限 1 人）", late.gateError.getText().toString());
        assertEquals("这个房间已经满了（上限 1 人）", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, late.gateRoot.getVisibility());
        assertTrue(late.enterButton.isEnabled());
    }

    @Test
    public void serverErrorsMapToMessagesAndAllButNotHostLeave() throws Exception {
        startServer();
        MainActivity activity = join("secret-room");
        // The handler the signal client delivers server messages to; invoking it simulates server
        // errors without the server sending them.
        app.chatroom.ui.SignalHandler dispatcher = activity.session.signal.messageHandler;

        // not-host only shows a toast and keeps the member in the room. Each reason below sends
        // the member back to the gate with the same text as toast and gate error.
        dispatcher.invoke(new JSONObject().put("type", "error").put("reason", "not-host"));
        idle(100);
        assertEquals("只有房主能开始会话", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.roomRoot.getVisibility());

        String[][] leaving = {
                {"bad-room", "口令不对"},
                {"rate-limited", "操作太频繁了，慢一点"},
                {"room-full", "这个房间已经满了（上限 6 人）"},
                {"boom", "出错了：boom"}};
        // An unknown reason such as boom falls back to a generic prefix followed by the reason
        // itself.
        for (String[] error : leaving) {
            dispatcher.invoke(new JSONObject().put("type", "error").put("reason", error[0]));
            idle(100);
            assertEquals(error[1], ShadowToast.getTextOfLatestToast());
            assertEquals(error[1], activity.gateError.getText().toString());
            assertEquals(View.VISIBLE, activity.gateRoot.getVisibility());
        }
    }

    @Test
    public void aLostConnectionIsReconnectedAndTheRoomJoinedAgain() {
        startServer();
        MainActivity activity = join("secret-room");
        // The port is kept so a new server can be started on it and the client's reconnect reaches
        // the same URL.
        int port = server.port();
        server.stop();
        // A positive failureCount and the connecting toast show the loss was noticed.
        idleUntil("the disconnect", () -> activity.session.signal.failureCount > 0);
        assertEquals(activity.getString(R.string.signal_connecting), ShadowToast.getTextOfLatestToast());

        server = SignalServer.start(port, settings);
        SignalClient signal = activity.session.signal;
        // Reconnecting means connected again with failureCount reset to 0. A newly joining member
        // then sees this one, which shows the room was joined again on the new server.
        idleUntil("the reconnect", () -> signal.connected && signal.failureCount == 0);
        MainActivity other = join("secret-room");
        idleUntil("the other member", () -> activity.members.size() == 1 && other.members.size() == 1);
    }
}
