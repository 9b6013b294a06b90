/*
 * Tests the browser screen while its first page is loading: the movable button and its
 * sub-buttons, background music, link routing, the web view and chrome client callbacks, the end
 * of the start stage with its update offer, and the back key. Each test starts local stub servers,
 * launches the activity, waits until the web view has a URL, and clears the intents fired so far.
 * The web view and chrome clients are read back from the web view's shadow and called directly
 * instead of through real page loads. The stubs are closed after every test.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.misc.MovableFloatingActionButton;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {

    /**
     * This class owns the stubs: setUp starts them and tearDown closes them.
     */
    private StubServers stubs;
    /**
     * Kept next to the activity so tests can drive lifecycle steps such as pause and resume.
     */
    private ActivityController<GbrowserActivity> controller;
    private GbrowserActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;
    private MovableFloatingActionButton fab;
    private FrameLayout holder;

    @Before
    public void setUp() throws Exception {
        AppStart.prepareHost();
        stubs = new StubServers().start();
        controller = AppStart.launch();
        activity = controller.get();
        webView = activity.getViewHolder().getWebView();
        // Waits up to 30 s for the domain search to give the web view a URL; later assertions
        // compare against that URL.
        AppStart.runUntil(() -> AppStart.loadedUrl(webView) != null, 30000);
        // Drops the intents fired during startup, so getNextStartedActivity in a test returns only
        // what that test caused.
        shadowOf(activity).clearNextStartedActivities();
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
        fab = activity.getViewHolder().getFab();
        holder = activity.getViewHolder().getFlHolder();
    }

    @After
    public void tearDown() {
        stubs.close();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same because only position and action matter;
        // each event goes straight to the button.
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tapSubButton(int id) {
        // Opens the sub-buttons first, because a sub-button can only be clicked once it is shown.
        fab.performClick();
        activity.findViewById(id).performClick();
    }

    private WebView openPopup() {
        // onCreateWindow expects a message whose obj is a WebViewTransport; this message targets
        // the main looper.
        Message message = new Handler(Looper.getMainLooper()).obtainMessage();
        message.obj = webView.new WebViewTransport();
        // The app must accept the new window. The popup is then taken to be the last child in the
        // holder, so every popup adds one child.
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        return (WebView) holder.getChildAt(holder.getChildCount() - 1);
    }

    private void endStartStage() throws InterruptedException {
        // Reports the loaded URL as finished, which should end the start stage within 2 s.
        client.onPageFinished(webView, AppStart.loadedUrl(webView));
        AppStart.runUntil(activity::isHasDoOnCreateStage, 2000);
        // The condition never holds, so this only keeps the main looper running for about 100 ms,
        // which lets work posted after the stage flag run.
        AppStart.runUntil(() -> false, 100);
    }

    private MediaPlayer player() {
        // Read fresh on every call, because the activity can replace the player or set it to null.
        return activity.getAppMediaPlayer();
    }

    private void playStyle(String music) throws Exception {
        // Stores a style JSON with only an app_music key, then calls the private
        // setBackgroundMusic by reflection so the player is rebuilt from that style.
        activity.getProjectInfo().setCustomizedStyle("{\"app_music\":\"" + music + "\"}");
        Method setBackgroundMusic = GbrowserActivity.class.getDeclaredMethod("setBackgroundMusic");
        setBackgroundMusic.setAccessible(true);
        setBackgroundMusic.invoke(activity);
    }

    private static DataSource track(int resId) {
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + resId);
    }

    /* 1. the movable button */

    @Test
    public void dragMovesTheButtonAndKeepsItInsideItsParent() throws Exception {
        View parent = (View) fab.getParent();
        // Presses 5 px inside the button's top-left corner, so the touch lands on the button.
        touch(MotionEvent.ACTION_DOWN, fab.getX() + 5, fab.getY() + 5);
        // Drags far beyond the left and bottom edges; the asserts expect the button clamped to x 0
        // and to parent height minus its own height.
        touch(MotionEvent.ACTION_MOVE, -500, 100000);
        touch(MotionEvent.ACTION_UP, -500, 100000);
        assertEquals(0f, fab.getX(), 0.5f);
        assertEquals(parent.getHeight() - fab.getHeight(), fab.getY(), 0.5f);
        // A drag ends without opening the sub-buttons.
        assertFalse(activity.findViewById(R.id.fab_home).isShown());
        // Pushes the button 300 px past the right edge by hand. resetFabXY must bring it back to
        // parent width minus button width, and the wait of up to 2 s allows for any animation.
        fab.setX(parent.getWidth() + 300);
        activity.getViewHolder().resetFabXY();
        AppStart.runUntil(() -> fab.getX() == parent.getWidth() - fab.getWidth(), 2000);
        assertEquals(parent.getWidth() - fab.getWidth(), fab.getX(), 0.5f);
    }

    @Test
    public void tapOpensSubButtonsBesideItAndTapAgainClosesThem() {
        View home = activity.findViewById(R.id.fab_home);
        touch(MotionEvent.ACTION_DOWN, fab.getX() + 5, fab.getY() + 5);
        // A shift of 2 px between down and up still counts as a tap.
        touch(MotionEvent.ACTION_UP, fab.getX() + 7, fab.getY() + 5);
        assertTrue(home.isShown());
        // A sub-button sits on the main button's row but beside it, never on top of it.
        assertEquals(fab.getY(), home.getY(), 0.5f);
        assertNotEquals(fab.getX(), home.getX(), 0.5f);
        touch(MotionEvent.ACTION_DOWN, fab.getX() + 5, fab.getY() + 5);
        touch(MotionEvent.ACTION_UP, fab.getX() + 5, fab.getY() + 5);
        assertFalse(home.isShown());
        // A sub-item marked hidden stays hidden even when the others open.
        fab.setSubItemsShow(activity.getViewHolder().getFabVolume(), false);
        fab.performClick();
        assertTrue(home.isShown());
        assertFalse(activity.findViewById(R.id.fab_volume).isShown());
        fab.closeFabSubItems();
        assertFalse(home.isShown());
        View parent = (View) fab.getParent();
        fab.setSubItemsShow(activity.getViewHolder().getFabVolume(), true);
        touch(MotionEvent.ACTION_DOWN, fab.getX() + 5, fab.getY() + 5);
        // Drags the button to near the middle of its parent. The sub-buttons must then all fit
        // inside the parent and overlap neither the main button nor each other.
        touch(MotionEvent.ACTION_MOVE, parent.getWidth() / 2f - fab.getWidth() + 5, fab.getY() + 5);
        touch(MotionEvent.ACTION_UP, parent.getWidth() / 2f - fab.getWidth() + 5, fab.getY() + 5);
        fab.performClick();
        // Each entry is {x, width}. The main button is the first entry, so every sub-button is
        // also checked against it.
        List<float[]> taken = new ArrayList<>(Arrays.asList(new float[] {fab.getX(), fab.getWidth()}));
        for (int id : new int[] {R.id.fab_home, R.id.fab_info, R.id.fab_volume, R.id.fab_clear_user}) {
            View sub = activity.findViewById(id);
            // Measuring with no constraint makes getMeasuredWidth report the view's own preferred
            // width.
            sub.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            float x = sub.getX(), width = sub.getMeasuredWidth();
            assertTrue(sub.isShown());
            assertEquals(fab.getY(), sub.getY(), 0.5f);
            assertTrue(x >= 0 && x + width <= parent.getWidth());
            for (float[] other : taken) {
                // Two ranges are apart when one starts at or after the end of the other; for
                // example {0, 56} and {56, 56} touch and still pass.
                assertTrue(x >= other[0] + other[1] || x + width <= other[0]);
            }
            taken.add(new float[] {x, width});
        }
    }

    @Test
    public void homeClosesPopupsOrReloadsThePortal() {
        // Two popups leave three web views in the holder.
        openPopup();
        openPopup();
        tapSubButton(R.id.fab_home);
        // Home closes every popup at once and leaves only the main web view.
        assertEquals(1, holder.getChildCount());
        webView.loadUrl(StubServers.PORTAL_URL + "/game/7");
        // With no popup open, home loads the portal root instead.
        tapSubButton(R.id.fab_home);
        assertEquals(StubServers.PORTAL_URL, AppStart.loadedUrl(webView));
    }

    @Test
    public void aboutShowsTheVersionAndClearEmptiesTheCacheAndStopsTheMusic() {
        tapSubButton(R.id.fab_info);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("3.2.0(3020000)", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        // The clear button closes the dialog, clears the web view cache and drops the music
        // player, while the track name in the project info stays unchanged.
        about.findViewById(R.id.clear_bt).performClick();
        assertFalse(about.isShowing());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertNull(player());
        assertEquals("music_5", activity.getProjectInfo().getCustomizedAppMusic());
    }

    @Test
    public void volumePausesAndStartsTheMusicAndItsIconFollows() {
        // The player created at startup is already playing.
        assertTrue(player().isPlaying());
        tapSubButton(R.id.fab_volume);
        assertFalse(player().isPlaying());
        IconicsDrawable icon = (IconicsDrawable) activity.getViewHolder().getFabVolume().getDrawable();
        // After the pause the icon changes to the muted one; the next tap restores both the
        // playback and the icon.
        assertEquals(GoogleMaterial.Icon.gmd_volume_off, icon.getIcon());
        tapSubButton(R.id.fab_volume);
        assertTrue(player().isPlaying());
        icon = (IconicsDrawable) activity.getViewHolder().getFabVolume().getDrawable();
        assertEquals(GoogleMaterial.Icon.gmd_volume_up, icon.getIcon());
    }

    /* 2. music */

    @Test
    public void styleMusicLoopsOneTrackOrWalksTheFourOnCompletion() throws Exception {
        // A single named track is set to loop.
        assertTrue(player().isLooping());
        assertEquals(track(R.raw.music_5), shadowOf(player()).getDataSource());
        // "all" loads the first track; the completion listener fired below must move on to the
        // second track and keep playing.
        playStyle("all");
        assertEquals(track(R.raw.music_1), shadowOf(player()).getDataSource());
        // Started first, so that a playing player exists whose completion can be signalled.
        player().start();
        shadowOf(player()).invokeCompletionListener();
        assertEquals(track(R.raw.music_2), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    @Test
    public void unknownTrackGivesNoMusicAndHidesVolume() throws Exception {
        // Removes the running player, so the null check below reflects only the new style.
        player().stop();
        activity.setAppMediaPlayer(null);
        playStyle("music_9");
        // A track name with no matching resource leaves no player, and the volume sub-button stays
        // hidden.
        assertNull(player());
        fab.performClick();
        assertFalse(activity.findViewById(R.id.fab_volume).isShown());
    }

    @Test
    public void musicPausesWithTheAppAndResumesUnlessMuted() {
        controller.pause();
        assertFalse(player().isPlaying());
        controller.resume();
        assertTrue(player().isPlaying());
        // Muting survives a pause and resume, so after resume the player stays paused.
        activity.setMuteVolume(true);
        controller.pause();
        controller.resume();
        assertFalse(player().isPlaying());
    }

    @Test
    public void popupPausesTheMusicAndClosingItResumes() {
        // Opening a popup pauses the music; closing it through the chrome client removes it from
        // the holder and starts the music again.
        WebView popup = openPopup();
        assertFalse(player().isPlaying());
        chrome.onCloseWindow(popup);
        assertEquals(1, holder.getChildCount());
        assertTrue(player().isPlaying());
    }

    /* 3. pages */

    @Test
    public void otherSchemesOpenOutsideAndHttpStaysInside() {
        // true means the app handled the link itself, here by firing an ACTION_VIEW intent that
        // carries the link as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@localhost"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:help@localhost", view.getDataString());
        // false leaves http links to the web view, and no intent is fired.
        assertFalse(client.shouldOverrideUrlLoading(webView, StubServers.PORTAL_URL + "/game/7"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkWithNoAppToTakeItToastsSo() {
        // Makes Robolectric check for a matching activity, so starting an intent for a scheme that
        // nothing resolves fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/chat"));
        // The app answers that failure with this toast, and it still reports the link as handled.
        assertEquals("未安装 App", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void origBrowserLinkOpensOutsideAndGoesBack() {
        WebView popup = openPopup();
        // The data-origbrowser marker sends the link to an outside app and closes the popup it
        // came from, which leaves one child.
        assertTrue(client.shouldOverrideUrlLoading(popup, StubServers.PORTAL_URL + "/pay?x=1&data-origbrowser"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, holder.getChildCount());
    }

    @Test
    public void loadingPanelShowsAtPageStartAndHidesOnHistoryUpdateAndSslErrorCancels() throws Exception {
        endStartStage();
        View panel = activity.findViewById(R.id.loading_panel);
        // After the start stage, a page start shows the loading panel and a history update hides
        // it.
        client.onPageStarted(webView, StubServers.PORTAL_URL + "/game/7", null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        client.doUpdateVisitedHistory(webView, StubServers.PORTAL_URL + "/game/7", false);
        assertEquals(View.GONE, panel.getVisibility());
        AtomicBoolean cancelled = new AtomicBoolean();
        // The handler overrides only cancel; the app must cancel, even when the error object is
        // null.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }
        }, null);
        assertTrue(cancelled.get());
    }

    /* 4. end of the start stage */

    @Test
    public void firstPageEndsTheStartStageAndOffersTheProjectUpdate() throws Exception {
        // Update JSON that names a version newer than the app's, with an append_patch of 0, a
        // download URL and a message for the dialog.
        activity.getProjectInfo().setAppUpdate("{\"and_version\":\"3.3.0\",\"append_patch\":0,"
                + "\"and_update_url\":\"http://localhost:18082/new.apk\",\"and_update_message\":\"Please update\"}");
        endStartStage();
        // Ending the stage applies the portrait direction read from resources.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Exactly one dialog is shown, the update offer.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("Please update", ((TextView) update.findViewById(R.id.update_version_msg)).getText().toString());
        // "Update now" opens the update URL; "later" then closes the dialog.
        update.findViewById(R.id.update_now_bt).performClick();
        assertEquals("http://localhost:18082/new.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        update.findViewById(R.id.update_later_bt).performClick();
        assertFalse(update.isShowing());
    }

    @Test
    public void withoutProjectUpdateTheFallbackNamesThisVersionAndNoDialogShows() throws Exception {
        endStartStage();
        assertNull(ShadowDialog.getLatestDialog());
        // With no update set, the app fills in one that names its own version, so there is nothing
        // newer to offer.
        org.json.JSONObject fallback = new org.json.JSONObject(activity.getProjectInfo().getAppUpdate());
        assertEquals("3.2.0", fallback.getString("and_version"));
        assertEquals(0, fallback.getInt("append_patch"));
    }

    @Test
    public void projectUpdateWithAnUnreadableVersionShowsNoDialog() throws Exception {
        // An empty version is rejected when the stage ends, and "3.3", which has only two parts,
        // is rejected when the dialog is asked for directly; neither one shows a dialog.
        activity.getProjectInfo().setAppUpdate("{\"and_version\":\"\",\"and_update_url\":\"http://localhost:18082/new.apk\"}");
        endStartStage();
        activity.getProjectInfo().setAppUpdate("{\"and_version\":\"3.3\",\"and_update_url\":\"http://localhost:18082/new.apk\"}");
        activity.getViewHolder().showUpdateVersionDialog();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /* 5. the chrome client */

    @Test
    public void progressFollowsThePageAndAlertsShowAsToasts() {
        // The value 42 goes straight to the progress bar.
        chrome.onProgressChanged(webView, 42);
        assertEquals(42, activity.getViewHolder().getLoadingProgressBar().getProgress());
        AtomicBoolean confirmed = new AtomicBoolean();
        // The JsResult records the confirm. The app must show the alert text as a toast, confirm
        // the alert and return true.
        assertTrue(chrome.onJsAlert(webView, StubServers.PORTAL_URL, "Saved!", new JsResult(result -> confirmed.set(true))));
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed.get());
    }

    @Test
    public void fileChooserSendsThePickedFileOrNullWhenCancelled() {
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        ValueCallback<Uri[]> callback = picked::set;
        // Returns true to keep the callback; the app then starts the params' intent for a result.
        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://media/external/images/1");
        // RESULT_OK with data delivers a one-element array holding that URI.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get()[0]);
        // Set to a non-null value first, so that a null afterwards can only come from the app.
        picked.set(new Uri[0]);
        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        // A cancel with no data sends null to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    /* 6. back */

    @Test
    public void backClosesPopupsThenGoesHomeThenLeaves() {
        // Tells the shadow that the web view has history, so back acts inside the page first.
        shadowOf(webView).setCanGoBack(true);
        webView.loadUrl(StubServers.PORTAL_URL + "/game/7");
        openPopup();
        // The first back closes the popup and returns the main view to the portal root, and the
        // activity stays open.
        activity.onBackPressed();
        assertEquals(1, holder.getChildCount());
        assertEquals(StubServers.PORTAL_URL, AppStart.loadedUrl(webView));
        assertFalse(activity.isFinishing());
        // With no history and no popups left, back finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
