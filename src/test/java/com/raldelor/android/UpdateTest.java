/*
 * Tests the update check, the update bar, the manual check toasts and the APK download against
 * local HTTP servers. The chatroom.updates system property picks the servers: one base URL, or a
 * comma-separated list. Every server started through serve is stopped after the test, and the
 * property is put back. Activity tests launch MainActivity and idle the main looper until the bar
 * or a toast appears. UpdateChecker tests call run() directly with a result queue and a shared
 * finished counter. Downloads go through Robolectric's DownloadManager shadow, and completion
 * broadcasts are sent by hand.
 */
package com.raldelor.android;

import static com.raldelor.android.TestSupport.idleUntil;
import static com.raldelor.android.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.update.UpdateAvailable;
import app.update.UpdateChecker;
import app.update.UpdateManager;
import app.update.UpdateEvent;
import app.update.UpdateInfo;
import app.update.UpdateSignal;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.UpdateServer;

/** The update check at start, the manual check from the credits line, and the APK download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Port 1 on loopback normally refuses, so a check against it gets no answer. It serves as the
     * no-answer host and as the losing probe.
     */
    private static final String DEAD_HOST = "http://127.0.0.1:1";

    /**
     * Null when the property was unset; restore then clears the property instead of setting it
     * back.
     */
    private String savedUpdates;
    private final List<UpdateServer> servers = new ArrayList<>();
    /**
     * Only the blank-field test creates this server, hence the null check in restore.
     */
    private HttpServer customHost;

    @Before
    public void saveSetting() {
        savedUpdates = System.getProperty("chatroom.updates");
    }

    @After
    public void restore() {
        servers.forEach(UpdateServer::stop);
        if (customHost != null) customHost.stop(0);
        if (savedUpdates == null) System.clearProperty("chatroom.updates");
        else System.setProperty("chatroom.updates", savedUpdates);
    }

    @Test
    public void startupCheckOffersANewerVersionInTheBar() {
        // Version code 5 must count as newer for the bar to appear; the manual-check test expects
        // code 4 to report latest.
        useHosts(serve(5, "1.0.4"));
        MainActivity activity = launch();
        idleUntil("the update bar", () -> activity.updateBar.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.fa_update_bar, "1.0.4"), activity.updateBar.getText().toString());
    }

    @Test
    public void manualCheckFromTheCreditsReportsEachOutcome() {
        UpdateServer newer = serve(5, "1.0.4");
        useHosts(newer);
        MainActivity activity = launch();
        idleUntil("the startup check", () -> activity.updateBar.getVisibility() == View.VISIBLE);
        View credits = activity.findViewById(R.id.credits);

        credits.performClick();
        credits.performClick(); // ignored while the first check runs
        assertEquals(activity.getString(R.string.update_status_checking), ShadowToast.getTextOfLatestToast());
        awaitToast(activity.getString(R.string.update_status_found, "1.0.4"));
        // Two hits prove that the second click sent no request while the first check ran.
        assertEquals("startup check + one manual check", 2, newer.hits("/version.json"));

        useHosts(serve(4, "1.0.3"));
        credits.performClick();
        awaitToast(activity.getString(R.string.update_status_latest));

        // The manual check reads the property again on each click, so switching it to the dead
        // host changes the next result.
        System.setProperty("chatroom.updates", DEAD_HOST);
        credits.performClick();
        awaitToast(activity.getString(R.string.update_status_no_answer));
    }

    @Test
    public void tappingTheBarDownloadsAndOpensTheInstaller() {
        // Taking id 0 first means the app's own enqueue gets a non-zero id, which it does not
        // treat as a failure.
        DownloadManager downloads = takeDownloadIdZero();
        // Install permission is granted, so the click takes the download path; the next test turns
        // it off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateServer server = serve(5, "1.0.4");
        useHosts(server);
        MainActivity activity = launch();
        idleUntil("the update bar", () -> activity.updateBar.getVisibility() == View.VISIBLE);

        activity.updateBar.performClick();
        long id = activity.downloadId;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // The APK URL is the server base plus /chatroom-<versionName>.apk.
        assertEquals(Uri.parse(base(server) + "/chatroom-1.0.4.apk"), shadowOf(request).getUri());
        assertEquals(View.GONE, activity.updateBar.getVisibility());
        assertEquals(activity.getString(R.string.update_status_downloading), ShadowToast.getTextOfLatestToast());

        // The download is marked successful before the broadcast, and the completion handler then
        // opens the installer with the APK MIME type.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcastDownloadComplete(activity, id);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void withoutInstallPermissionTheBarOpensTheSettingsPage() {
        DownloadManager downloads = takeDownloadIdZero();
        // set explicitly: Robolectric does not always reset this switch between tests
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        useHosts(serve(5, "1.0.4"));
        MainActivity activity = launch();
        idleUntil("the update bar", () -> activity.updateBar.getVisibility() == View.VISIBLE);

        activity.updateBar.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals(Uri.parse("package:com.raldelor.android"), settings.getData());
        assertEquals(activity.getString(R.string.update_status_allow_install), ShadowToast.getTextOfLatestToast());
        // A count of 1 means the click enqueued no download, and the bar stays shown for a later
        // tap.
        assertEquals(1, shadowOf(downloads).getRequestCount()); // only the test's own id 0
        assertEquals(View.VISIBLE, activity.updateBar.getVisibility());
    }

    @Test
    public void blankVersionNameAndApkFallBackToDefaults() throws Exception {
        // A hand-written server is used because the served JSON has a whitespace-only versionName
        // and an empty apk.
        customHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        customHost.createContext("/version.json", exchange -> {
            byte[] body = "{\"versionCode\":5,\"versionName\":\"  \",\"apk\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        customHost.start();
        String base = "http://127.0.0.1:" + customHost.getAddress().getPort();

        LinkedBlockingQueue<UpdateEvent> results = new LinkedBlockingQueue<>();
        // The last argument is the number of probes that share the finished counter; with 1, this
        // probe is also the last and posts DONE.
        new UpdateChecker(base, results, new AtomicInteger(), 1).run();
        // The blank name falls back to "v" plus the version code, and the empty apk falls back to
        // base + "/chatroom.apk".
        assertEquals(new UpdateAvailable(new UpdateInfo(5, "v5", base + "/chatroom.apk")), results.poll());
        assertSame(UpdateSignal.DONE, results.poll());
    }

    @Test
    public void doneComesOnlyAfterTheLastProbeSoAnAnswerWins() {
        UpdateServer good = serve(5, "1.0.4");
        LinkedBlockingQueue<UpdateEvent> results = new LinkedBlockingQueue<>();
        AtomicInteger finished = new AtomicInteger();
        // The dead probe finishes as one of two, so it posts nothing, not even DONE. The answering
        // probe then posts its result before DONE.
        new UpdateChecker(DEAD_HOST, results, finished, 2).run();
        assertNull("a dead host posts nothing and is not the last probe", results.peek());
        new UpdateChecker(base(good), results, finished, 2).run();
        assertTrue(results.poll() instanceof UpdateAvailable);
        assertSame(UpdateSignal.DONE, results.poll());

        // The dead entry comes first in the list, yet findReachableUpdate still returns the answer
        // from the second host.
        System.setProperty("chatroom.updates", DEAD_HOST + "," + base(good));
        assertTrue(UpdateManager.findReachableUpdate() instanceof UpdateAvailable);
    }

    @Test
    public void downloadCompleteForAnotherIdIsIgnored() {
        MainActivity activity = launch();
        // A completion for id 8 must not touch download 7: no installer, no toast, and downloadId
        // keeps its value.
        activity.downloadId = 7;
        broadcastDownloadComplete(activity, 8);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(7, activity.downloadId);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private UpdateServer serve(int versionCode, String versionName) {
        UpdateServer server = UpdateServer.start(0, versionCode, versionName);
        // Registered so that restore stops the server even if the test fails.
        servers.add(server);
        return server;
    }

    private static void useHosts(UpdateServer server) {
        System.setProperty("chatroom.updates", base(server));
    }

    private static String base(UpdateServer server) {
        return "http://127.0.0.1:" + server.port();
    }

    private static void awaitToast(String text) {
        // Only the latest toast is compared, so a wanted toast that an even later one replaces is
        // missed and the wait times out.
        idleUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Robolectric numbers downloads from 0, a device from 1, and the app treats 0 as failure. */
    private static DownloadManager takeDownloadIdZero() {
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // Checks that the shadow really handed out id 0 here, so the app's later enqueue cannot
        // get it.
        assertEquals(0, downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
        return downloads;
    }

    private static void broadcastDownloadComplete(MainActivity activity, long id) {
        // setPackage limits delivery to this app. The receiver runs on the paused main looper, so
        // idle() makes it finish before the caller asserts.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(activity.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
