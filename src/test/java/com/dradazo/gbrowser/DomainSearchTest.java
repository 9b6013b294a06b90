/*
 * Tests the domain search that runs when the browser starts: CDNs are tried in turn, domains are
 * checked and their failures reported, login servers are tried in order, and a newer app version
 * can stop the search with an update dialog. Each test shapes a StubServers set before starting
 * it. The tests expect awaitSearch to return the portal URL when the portal loads, and null when a
 * dialog ends the search instead. SilentServer holds one connection open to show that network
 * waits do not block the main looper.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DomainSearchTest {

    /**
     * Upper limit, in milliseconds, for every wait on the search.
     */
    private static final long SEARCH_TIMEOUT_MS = 30000;

    @Before
    public void setUp() throws Exception {
        AppStart.prepareHost();
    }

    @Test
    public void searchLoadsThePortalAndHidesTheLoadingScreens() throws Exception {
        try (StubServers stubs = new StubServers().start()) {
            GbrowserActivity activity = AppStart.launch().get();
            assertEquals(StubServers.PORTAL_URL, AppStart.awaitSearch(activity, SEARCH_TIMEOUT_MS));
            assertEquals(View.GONE, activity.findViewById(R.id.loading_screen).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.splash_screen).getVisibility());
        }
    }

    @Test
    public void deadFirstCdnMovesOnToTheNext() throws Exception {
        StubServers stubs = new StubServers();
        // Removing the first CDN port from the live set makes that CDN fail, so reaching the
        // portal shows the next CDN was used.
        stubs.liveCdnPorts.remove(StubServers.CDN_PORT);
        try (StubServers ignored = stubs.start()) {
            assertEquals(StubServers.PORTAL_URL, AppStart.awaitSearch(AppStart.launch().get(), SEARCH_TIMEOUT_MS));
        }
    }

    @Test
    public void allCdnsDeadShowsRestartWhichClearsDataAndRestarts() throws Exception {
        // No stubs are started here, so every CDN fails.
        GbrowserActivity activity = AppStart.launch().get();
        assertNull(AppStart.awaitSearch(activity, SEARCH_TIMEOUT_MS));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SharedPreference stored = new SharedPreference(RuntimeEnvironment.getApplication());
        // A CDN value is stored before the restart, and the restart button clears it.
        assertNotNull(stored.getCurrentCDN());
        dialog.findViewById(R.id.restart_bt).performClick();
        assertNull(stored.getCurrentCDN());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Restart starts a new browser activity and finishes the current one.
        assertEquals(GbrowserActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failingDomainIsReportedAndTheNextIsTried() throws Exception {
        StubServers stubs = new StubServers();
        // Puts in front a domain whose path the stubs answer as down.
        stubs.domains.add(0, StubServers.PORTAL_URL + "/down");
        stubs.downSites.add("/down");
        try (StubServers ignored = stubs.start()) {
            assertEquals(StubServers.PORTAL_URL, AppStart.awaitSearch(AppStart.launch().get(), SEARCH_TIMEOUT_MS));
            // The report can arrive after the portal has loaded, so it is waited for separately.
            AppStart.runUntil(() -> !stubs.invalidDomainReports.isEmpty(), SEARCH_TIMEOUT_MS);
            // Takes the first entry of InvalidInfos from the first report received.
            JsonObject info = stubs.invalidDomainReports.get(0).getAsJsonArray("InvalidInfos").get(0).getAsJsonObject();
            assertEquals(StubServers.PORTAL_URL + "/down", info.get("Domain").getAsString());
            assertEquals(3, info.get("ReasonType").getAsInt());
            assertEquals("127.0.0.1", info.get("Ip").getAsString());
        }
    }

    @Test
    public void failingLoginServerMovesOnToTheNext() throws Exception {
        StubServers stubs = new StubServers();
        // Puts in front a login URL one port above AUTH_PORT; the portal still loads, so the app
        // moves past that server.
        stubs.authUrls.add(0, "https://localhost:" + (StubServers.AUTH_PORT + 1));
        try (StubServers ignored = stubs.start()) {
            assertEquals(StubServers.PORTAL_URL, AppStart.awaitSearch(AppStart.launch().get(), SEARCH_TIMEOUT_MS));
        }
    }

    @Test
    public void domainHealthCheckLeavesTheMainThreadFree() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back into the domain URL.
        SilentServer silent = new SilentServer(0);
        StubServers stubs = new StubServers();
        stubs.domains.add(0, "http://localhost:" + silent.socket.getLocalPort());
        // silent is closed explicitly below and again here. The second close does no harm, because
        // the latch is already at zero and join returns at once for a finished thread.
        try (silent; StubServers ignored = stubs.start()) {
            GbrowserActivity activity = AppStart.launch().get();
            // The app's domain check must connect while the main looper keeps running.
            assertTrue(silent.mainThreadFreeWhileHeld());
            // Dropping the connection makes the check fail, so the search moves on to the stubs'
            // domain.
            silent.close();
            assertEquals(StubServers.PORTAL_URL, AppStart.awaitSearch(activity, SEARCH_TIMEOUT_MS));
        }
    }

    @Test
    public void nextCdnIsFetchedOffTheMainThread() throws Exception {
        StubServers stubs = new StubServers();
        // The second CDN is served by a server that never answers, so a fetch that waited on the
        // main thread would block the looper until the hold ends.
        stubs.liveCdnPorts.remove(StubServers.SECOND_CDN_PORT);
        stubs.domains.clear();
        try (SilentServer silent = new SilentServer(StubServers.SECOND_CDN_PORT); StubServers ignored = stubs.start()) {
            // The controller is not kept, because only the connection to the silent server
            // matters.
            AppStart.launch();
            assertTrue(silent.mainThreadFreeWhileHeld());
        }
    }

    /** A server that takes one connection and answers nothing until closed, or for 5 s. */
    private static final class SilentServer implements AutoCloseable {
        /**
         * Left unbound at creation, so that setReuseAddress can be applied before bind.
         */
        final ServerSocket socket = new ServerSocket();
        /**
         * accepted reaches zero once the app connects; released tells the holder thread to drop
         * the connection.
         */
        final CountDownLatch accepted = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        final Thread holder = new Thread(() -> {
            try (ServerSocket server = socket; Socket held = server.accept()) {
                accepted.countDown();
                // Waits at most 5 s, so a test that never closes the server cannot hang.
                released.await(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                // closed
            }
        });

        SilentServer(int port) throws IOException {
            // Must come before bind to take effect; it lets a port still in TIME_WAIT from an
            // earlier socket be bound again.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            holder.start();
        }

        /** Runs the main looper until the app connects; true if the connection was still held then. */
        boolean mainThreadFreeWhileHeld() throws InterruptedException {
            AppStart.runUntil(() -> accepted.getCount() == 0, SEARCH_TIMEOUT_MS);
            // A live holder thread means its 5 s hold had not run out when the app connected, so
            // the main looper kept running during the hold.
            return holder.isAlive();
        }

        @Override
        public void close() throws InterruptedException {
            released.countDown();
            // Blocks until the holder thread has closed both the connection and the server socket.
            holder.join();
        }
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        StubServers stubs = new StubServers();
        // A version newer than the app's own, so the update dialog appears and the search returns
        // null.
        stubs.appVersion = "3.3.0";
        stubs.appUrl = StubServers.PORTAL_URL + "/gbrowser.apk";
        try (StubServers ignored = stubs.start()) {
            GbrowserActivity activity = AppStart.launch().get();
            assertNull(AppStart.awaitSearch(activity, SEARCH_TIMEOUT_MS));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.update_version_title),
                    ((TextView) dialog.findViewById(R.id.update_version_msg)).getText().toString());
            dialog.findViewById(R.id.update_now_bt).performClick();
            Intent update = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            assertEquals(stubs.appUrl, update.getDataString());
            dialog.findViewById(R.id.update_later_bt).performClick();
            // "Later" lets the search go on to load the portal.
            assertEquals(StubServers.PORTAL_URL, AppStart.loadedUrl(activity.getViewHolder().getWebView()));
        }
    }

    @Test
    public void unreadableAppVersionLoadsThePortalWithNoUpdate() throws Exception {
        StubServers stubs = new StubServers();
        // A version with only two parts cannot be read, so no dialog appears and the portal loads.
        stubs.appVersion = "3.3";
        stubs.appUrl = StubServers.PORTAL_URL + "/gbrowser.apk";
        try (StubServers ignored = stubs.start()) {
            assertEquals(StubServers.PORTAL_URL, AppStart.awaitSearch(AppStart.launch().get(), SEARCH_TIMEOUT_MS));
        }
    }

    @Test
    public void forcedUpdateHidesLater() throws Exception {
        StubServers stubs = new StubServers();
        stubs.appVersion = "3.3.0";
        stubs.appUrl = StubServers.PORTAL_URL + "/gbrowser.apk";
        stubs.appForceUpdate = true;
        try (StubServers ignored = stubs.start()) {
            AppStart.awaitSearch(AppStart.launch().get(), SEARCH_TIMEOUT_MS);
            // A forced update removes the later button.
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.update_later_bt).getVisibility());
        }
    }
}
