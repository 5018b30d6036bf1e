/*
 * Drives MainActivity's entry gate under Robolectric through the TestSupport launch, grantMic and
 * enter helpers, then checks the activity's public fields and views. The tests cover a passphrase
 * that is too short and is refused before any session exists, and the microphone permission
 * request with the settings shortcut offered when it is refused. They also cover the room id
 * derived from the passphrase once permission is granted, and the version shown in the credits
 * line. The permission tests leave the mic ungranted at launch so that entering triggers a
 * request, which they answer by calling onRequestPermissionsResult directly.
 */
package com.raldelor.android;

import static com.raldelor.android.TestSupport.enter;
import static com.raldelor.android.TestSupport.grantMic;
import static com.raldelor.android.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The gate and the microphone permission, the credits line, and the room id rule. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    @Test
    public void shortPassphraseShowsGateErrorAndStaysAtGate() {
        grantMic();
        MainActivity activity = launch();
        // Padded, the input is 5 characters, which would pass a 4-character minimum. The expected
        // error therefore shows that the length is checked after trimming, on the 2 letters left.
        enter(activity, " ab  ");
        assertEquals(View.VISIBLE, activity.gateError.getVisibility());
        assertEquals("口令太短了，至少 4 位", activity.gateError.getText().toString());
        // The enter button stays enabled and no session is created, so the user can correct the
        // passphrase and try again.
        assertTrue(activity.enterButton.isEnabled());
        assertNull(activity.session);
    }

    @Test
    public void withoutPermissionItIsAskedAndARefusalOffersTheSettings() {
        MainActivity activity = launch();
        enter(activity, "secret-room");
        // With no grant in place, entering must request RECORD_AUDIO instead of opening a session.
        // The shadow keeps the last request for the reply below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals("android.permission.RECORD_AUDIO", request.requestedPermissions[0]);
        assertNull(activity.session);

        // -1 is PackageManager.PERMISSION_DENIED. The request code and permission array are echoed
        // from the recorded request, so the call looks like the system's reply.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.session);
        // The positive button must dismiss the dialog and open this package's app-details settings
        // screen, where the microphone can be granted by hand.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.raldelor.android", settings.getData().toString());
    }

    @Test
    public void grantedPermissionEntersWithTheDerivedRoomId() throws Exception {
        MainActivity activity = launch();
        enter(activity, "  secret-room ");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is applied before the result is delivered, so a check of the real permission
        // state inside the handler also sees it as granted.
        grantMic();
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertNotNull(activity.session);
        // While the session connects, the button is disabled and shows the connecting text, so a
        // second tap cannot start a second session.
        assertFalse(activity.enterButton.isEnabled());
        assertEquals(activity.getString(R.string.fa_connecting), activity.enterButton.getText().toString());
        // The trimmed passphrase through PBKDF2-HMAC-SHA256, salt "chatroom/v1", 100000 rounds, 16 bytes.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("secret-room".toCharArray(), "chatroom/v1".getBytes("UTF-8"), 100_000, 128))
                .getEncoded();
        // Each of the 16 key bytes becomes two lowercase hex digits, because Formatter treats a
        // negative byte as unsigned. The result is the 32-character string compared with the
        // session's room id.
        StringBuilder hex = new StringBuilder();
        for (byte b : key) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), activity.session.roomId);
        // Leaves the room so the session started here ends with this test.
        activity.leaveRoom();
    }

    @Test
    public void creditsShowTheVersionName() {
        MainActivity activity = launch();
        // The resource is a format string with one argument. The version name is fixed here, so a
        // change to the build's version name must change this literal too.
        assertEquals(activity.getString(R.string.fa_credits, "1.0.3"),
                ((android.widget.TextView) activity.findViewById(R.id.credits)).getText().toString());
    }
}
