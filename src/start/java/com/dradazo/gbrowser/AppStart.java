package com.dradazo.gbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.activities.SplashScreenActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.AndroidKeyStoreProvider;
import stubs.StubServers;

/**
 * The app's start here: starts the stand-in servers, launches SplashScreenActivity under
 * Robolectric as the launcher does, runs the main looper until the portal page is in the WebView
 * or a dialog shows, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final long START_TIMEOUT_MS = 60000;

    /**
     * What a device gives the app and Robolectric does not: the key store, the sound files' media
     * info, the WebView statics that parse a file chooser's result, trust in the auth stand-in's
     * certificate.
     */
    public static void prepareHost() throws Exception {
        initJsseWithoutConscrypt();
        installFileChooserResultParser();
        AndroidKeyStoreProvider.install();
        StubServers.trustStubCertificate();
        String prefix = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
        for (int music : new int[]{R.raw.music_1, R.raw.music_2, R.raw.music_3, R.raw.music_4, R.raw.music_5}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(prefix + music), new ShadowMediaPlayer.MediaInfo(1234, 0));
        }
    }

    /**
     * Robolectric puts Conscrypt first, and the JVM's TLS classes then fail to initialise (Conscrypt's
     * EC parameters reject binary curves), so the first HTTPS call of the JVM would throw an Error
     * that no device throws. They initialise once per JVM: do it with Conscrypt set aside.
     */
    private static void initJsseWithoutConscrypt() throws Exception {
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt == null) {
            return;
        }
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        Security.removeProvider(conscrypt.getName());
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, null, null);
            context.getSocketFactory().createSocket().close();
        } finally {
            Security.insertProviderAt(conscrypt, position);
        }
    }

    /**
     * Robolectric has no WebView provider, so FileChooserParams.parseResult throws. This provider
     * parses a chooser's result as the device's WebView does, and has nothing else.
     */
    private static void installFileChooserResultParser() throws Exception {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("parseFileChooserResult")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    Intent data = (Intent) args[1];
                    boolean picked = (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null;
                    return picked ? new Uri[]{data.getData()} : null;
                });
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("getStatics")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return statics;
                });
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    /** Launches the app as the launcher does and hands back the browser activity that it opens. */
    public static ActivityController<GbrowserActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(GbrowserActivity.class, next).setup();
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Runs until the domain search has loaded a page or shown a dialog; hands back the loaded URL. */
    public static String awaitSearch(GbrowserActivity activity, long timeoutMs) throws InterruptedException {
        WebView webView = activity.getViewHolder().getWebView();
        runUntil(() -> loadedUrl(webView) != null || ShadowDialog.getLatestDialog() != null, timeoutMs);
        return loadedUrl(webView);
    }

    public static String loadedUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void start() throws Exception {
        try (StubServers stubs = new StubServers().start()) {
            prepareHost();
            GbrowserActivity activity = launch().get();
            WebView webView = activity.getViewHolder().getWebView();
            String url = awaitSearch(activity, START_TIMEOUT_MS);
            if (url != null) {
                // Robolectric's WebView only records the URL: call the client as the engine would.
                shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
                shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, url, false);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                runUntil(() -> false, 1000);
            }
            System.out.println("==== screen of " + activity.getClass().getSimpleName() + " ====");
            print(activity.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("==== dialog ====");
                print(dialog.getWindow().getDecorView(), "");
            }
            MediaPlayer player = activity.getAppMediaPlayer();
            System.out.println("music playing: " + (player != null && player.isPlaying()));
            System.out.println("WebView URL: " + url);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        boolean shown = id != null || (text != null && !text.isEmpty()) || view instanceof WebView;
        if (shown) {
            System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " #" + id)
                    + (text == null || text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), shown ? indent + "  " : indent);
            }
        }
    }
}
