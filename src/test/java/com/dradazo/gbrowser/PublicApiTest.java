/*
 * Checks the app's project-info, app-log and header-check calls against a fresh StubServers per
 * test, plus the crash handler and ProjectInfo parsing, under Robolectric. Each asynchronous call
 * reports into an Answer, whose await hands AppStart.runUntil a condition that holds once a reply
 * or error is set, then fails the test if nothing came. Tests that change process-wide state, the
 * default time zone or the default uncaught-exception handler, restore it in a finally block.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.VolleyError;
import com.dradazo.gbrowser.Utils.JsonUtil;
import com.dradazo.gbrowser.Utils.api.AppLogApi;
import com.dradazo.gbrowser.Utils.api.ProjectInfoApi;
import com.dradazo.gbrowser.Utils.checkheaders.CheckHeaders;
import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.interfaces.OnApiResponseListener;
import com.dradazo.gbrowser.interfaces.OnCheckHeaderResponseListener;
import com.dradazo.gbrowser.models.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {

    private static final long REPLY_TIMEOUT_MS = 20000;

    private StubServers stubs;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Collects the one answer of a call: a JSON reply or a Volley error. */
    private static final class Answer implements OnApiResponseListener, OnCheckHeaderResponseListener {
        /**
         * Holds a JSONObject or a VolleyError and stays null until a callback runs; the atomic
         * reference makes a value set on the callback's thread visible to the test thread that
         * polls it, and a second callback would overwrite the first.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onResponse(JSONObject response) {
            value.set(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            value.set(error);
        }

        Object await() throws InterruptedException {
            AppStart.runUntil(() -> value.get() != null, REPLY_TIMEOUT_MS);
            assertNotNull("no answer", value.get());
            return value.get();
        }

        JSONObject reply() throws InterruptedException {
            // A VolleyError here fails the test with a ClassCastException, so this is for calls
            // expected to succeed.
            return (JSONObject) await();
        }

        int errorStatus() throws InterruptedException {
            // For HTTP error statuses only: a connection failure carries no networkResponse, which
            // is why the unreachable case in checkHeaders uses await instead.
            return ((VolleyError) await()).networkResponse.statusCode;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppStart.prepareHost();
        // New servers each test, so hijackLogs, issued log tokens and the project-info time zone
        // start empty or at their defaults; tearDown frees the fixed ports for the next test.
        stubs = new StubServers().start();
    }

    @After
    public void tearDown() {
        stubs.close();
    }

    @Test
    public void projectInfoApiAnswersTheProjectAsProjectInfo() throws Exception {
        Answer answer = new Answer();
        ProjectInfoApi.getProjectInfo(ctx, StubServers.PROJECT_NAME, answer);
        ProjectInfo info = JsonUtil.convertProjectInfo(answer.reply());
        assertEquals(StubServers.PROJECT_NAME, info.getProjectName());
        assertEquals(StubServers.PORTAL_PORT, info.getPort());
        // Both come from the nested customized_style string, whose app_music is "all" and
        // app_caveat 1.
        assertEquals("all", info.getCustomizedAppMusic());
        assertEquals(1, info.getCustomizedAppCaveat());
    }

    @Test
    public void projectInfoApiRefusesAnotherDaysTokenAndUnknownProjects() throws Exception {
        Answer unknown = new Answer();
        ProjectInfoApi.getProjectInfo(ctx, "no-such-project", unknown);
        // The stub checks the token before the project, so this 404 also shows that the client's
        // token was accepted.
        assertEquals(404, unknown.errorStatus());
        TimeZone deviceZone = TimeZone.getDefault();
        // Etc/GMT+12 is UTC−12 and Kiritimati UTC+14, 26 hours apart, so the stub's date and the
        // device's date always differ and the token gets 403; the stub reads timeZone on each
        // request, so setting it after start takes effect.
        stubs.timeZone = TimeZone.getTimeZone("Etc/GMT+12");
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            Answer badToken = new Answer();
            ProjectInfoApi.getProjectInfo(ctx, StubServers.PROJECT_NAME, badToken);
            assertEquals(403, badToken.errorStatus());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void signedTokenSavesHijackLogAndAnotherTokenIsRefused() throws Exception {
        Answer sign = new Answer();
        AppLogApi.sign(ctx, StubServers.PROJECT_NAME, sign);
        // The sign reply has the shape {"data":{"token":...}}; the stub remembers the token for
        // saveHijackLog.
        String token = sign.reply().getJSONObject("data").getString("token");
        Answer saved = new Answer();
        AppLogApi.saveHijackLog(ctx, StubServers.PROJECT_NAME, "brand", "35", "3.2.0(3020000)",
                "http://localhost:18082/", "{}", token, saved);
        saved.reply();
        // The stub stores each accepted request body as sent, so this shows the checked URL
        // travels under check_url.
        assertEquals("http://localhost:18082/", stubs.hijackLogs.get(0).get("check_url").getAsString());
        Answer refused = new Answer();
        AppLogApi.saveHijackLog(ctx, StubServers.PROJECT_NAME, "brand", "35", "3.2.0(3020000)",
                "http://localhost:18082/", "{}", token + "0", refused);
        assertEquals(403, refused.errorStatus());
        assertEquals(1, stubs.hijackLogs.size());
    }

    @Test
    public void checkHeadersGivesTheHeadersAndBodyOrTheError() throws Exception {
        Answer answer = new Answer();
        // /lobby is no health-check path, so the portal answers 200 with an HTML page that echoes
        // the path.
        CheckHeaders.check(ctx, StubServers.PORTAL_URL + "/lobby", answer);
        JSONObject reply = answer.reply();
        // headerData is itself a JSON string of the response headers; the portal writes
        // X-Android-Response-Source with its status.
        assertEquals("NETWORK 200", new JSONObject(reply.getString("headerData")).getString("X-Android-Response-Source"));
        assertTrue(reply.getString("bodyData").contains("/lobby"));
        Answer unreachable = new Answer();
        // Nothing listens on 18089, so there is no HTTP status and only the error's type is
        // checked.
        CheckHeaders.check(ctx, "http://localhost:18089/", unreachable);
        assertTrue(unreachable.await() instanceof VolleyError);
    }

    @Test
    public void uncaughtExceptionWritesTheTraceAndReachesThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // Set before launch, so the handler installed during launch finds this one as the handler
        // to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.set(e));
        try {
            GbrowserActivity activity = AppStart.launch().get();
            IllegalStateException crash = new IllegalStateException("boom", new IOException("disk gone"));
            // Calls the handler directly instead of throwing, so the test thread keeps running to
            // read the result.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, previous.get());
            String day = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());
            String trace = new String(Files.readAllBytes(new File(activity.getFilesDir(), day + "_error.trace").toPath()));
            assertTrue(trace.contains("Apk Version: 3.2.0(3020000)"));
            assertTrue(trace.contains("java.lang.IllegalStateException: boom"));
            // The cause's message appears as well, so causes are written, not only the top
            // exception.
            assertTrue(trace.contains("java.io.IOException: disk gone"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void composeUrlWithDefaultPortFollowsThePort() throws Exception {
        String url = "https://localhost:9000/lobby";
        assertEquals("http://localhost", projectWithPort(80).composeUrlWithDefaultPort(url));
        assertEquals("https://localhost", projectWithPort(443).composeUrlWithDefaultPort(url));
        assertEquals("http://localhost:8080", projectWithPort(8080).composeUrlWithDefaultPort(url));
        assertEquals(url, projectWithPort(0).composeUrlWithDefaultPort(url));
    }

    private static ProjectInfo projectWithPort(int port) throws Exception {
        return JsonUtil.convertProjectInfo(new JSONObject().put("port", String.valueOf(port)));
    }

    @Test
    public void customizedStyleFallsBackOnMalformedJsonAndNullMusic() throws Exception {
        // A truncated customized_style yields an empty style and app_caveat -1.
        ProjectInfo info = JsonUtil.convertProjectInfo(new JSONObject().put("customized_style", "{\"style\": "));
        assertEquals("", info.getCustomizedStyle());
        assertEquals(-1, info.getCustomizedAppCaveat());
        // A leading U+FEFF byte-order mark is tolerated; a JSON null app_music gives an empty
        // string, and a missing app_caveat gives 0, unlike -1 for malformed JSON.
        info.setCustomizedStyle("\uFEFF{\"style\":\"dark\",\"app_music\":null}");
        assertEquals("dark", info.getCustomizedStyle());
        assertEquals("", info.getCustomizedAppMusic());
        assertEquals(0, info.getCustomizedAppCaveat());
    }
}
