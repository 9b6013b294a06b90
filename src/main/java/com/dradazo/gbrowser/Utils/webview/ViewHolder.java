/*
 * Sets up a host activity's browsing screen: a movable main button with four sub-buttons, a frame
 * that stacks WebViews, a progress bar and the main WebView. The constructor's order matters:
 * views are looked up first, so that listeners, sub-item registration and WebView setup can use
 * them. The frame acts as a stack whose last child is the current WebView; goHome and canGoBack
 * pop and destroy children until one remains. The dialogs for about, update, saved login data and
 * connection failure recover through clearCache then goHome. The version helpers turn
 * "major.minor.patch" strings into numbers to compare with the installed version code.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.Utils.Utils;
import com.dradazo.gbrowser.Utils.api.AppLogApi;
import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.interfaces.ErrorSituation;
import com.dradazo.gbrowser.interfaces.OnApiResponseListener;
import com.dradazo.gbrowser.misc.MovableFloatingActionButton;
import com.dradazo.gbrowser.misc.MovableFloatingActionSubButton;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewHolder implements ErrorSituation {
    /**
     * Log tag shared by every log call in this class.
     */
    private final String TAG = ViewHolder.class.getSimpleName();
    private MovableFloatingActionButton fab;
    private FrameLayout flHolder;
    /**
     * Main WebView from R.id.webview; the constructor configures it and loadPage always loads into
     * it, even when other WebViews are stacked above it in flHolder.
     */
    private WebView wv;
    /**
     * bindViews chooses between the GIF and plain bar using R.bool.is_loading_gif, but
     * changeProgressBarColor runs later in the constructor and reassigns the plain bar, so after
     * construction this holds R.id.loading_progress_bar.
     */
    private ProgressBar loadingProgressBar;
    /**
     * Fixed request header map built once by initHeaders.
     */
    private HashMap<String, String> headers;
    /**
     * Host activity; source of views, context, media player, project info and the key store
     * helpers used by the login dialogs.
     */
    private final GbrowserActivity appBrowserActivity;
    private TextView welcome;

    /**
     * The four sub-buttons are registered with fab in setAttrs and share the single click listener
     * built in bindEvents.
     */
    private MovableFloatingActionSubButton fabHome;
    private MovableFloatingActionSubButton fabInfo;
    private MovableFloatingActionSubButton fabVolume;
    private MovableFloatingActionSubButton fabClearUser;

    public ViewHolder(GbrowserActivity gbrowserActivity) {
        Log.d(TAG, "Create ViewHolder.");
        this.appBrowserActivity = gbrowserActivity;
        bindViews(); //must be before bind callback
        bindEvents();
        setAttrs();
        initHeaders();
        // Passing true clears session cookies when the screen is first built.
        initWebView(wv, true);
        changeProgressBarColor();
        // The HybridApi instance is not stored; only its construction happens here.
        new HybridApi(gbrowserActivity);
    }

    /**
     * Looks the plain progress bar and the welcome text up again, shows both, and tints the bar
     * with the bgTitleRight color list.
     */
    private void changeProgressBarColor() {
        loadingProgressBar = appBrowserActivity.findViewById(R.id.loading_progress_bar);
        welcome = appBrowserActivity.findViewById(R.id.textView);
        loadingProgressBar.setVisibility(View.VISIBLE);
        ColorStateList csl = ContextCompat.getColorStateList(appBrowserActivity.getCtx(), R.color.bgTitleRight);
        loadingProgressBar.setIndeterminateTintList(csl);
        welcome.setVisibility(View.VISIBLE);
    }

    private void bindViews() {
        // Resource flag picks which progress bar view is bound; see the note on the field for what
        // later overrides it.
        final boolean isLoadingGIF = appBrowserActivity.getCtx().getResources().getBoolean(R.bool.is_loading_gif);
        if (isLoadingGIF) {
            loadingProgressBar = appBrowserActivity.findViewById(R.id.loading_progress_bar_gif);
        } else {
            loadingProgressBar = appBrowserActivity.findViewById(R.id.loading_progress_bar);
        }
        fab = appBrowserActivity.findViewById(R.id.moveable_fab);
        fab.setImageResource(R.mipmap.fab_main);

        fabHome = appBrowserActivity.findViewById(R.id.fab_home);
        fabHome.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx())
                .icon(GoogleMaterial.Icon.gmd_home).color(Color.WHITE).sizeDp(24));
        fabHome.setSize(MovableFloatingActionSubButton.SIZE_MINI);

        fabInfo = appBrowserActivity.findViewById(R.id.fab_info);
        fabInfo.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx())
                .icon(GoogleMaterial.Icon.gmd_info).color(Color.WHITE).sizeDp(24));
        fabInfo.setSize(MovableFloatingActionSubButton.SIZE_MINI);

        fabVolume = appBrowserActivity.findViewById(R.id.fab_volume);
        final boolean showMusicButton = appBrowserActivity.getCtx().getResources().getBoolean(R.bool.music);
        // When the music flag is off, the volume sub-button is hidden, though it is still given an
        // icon and a size.
        if (!showMusicButton) {
            fabVolume.hide();
        }
        fabVolume.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx())
                .icon(GoogleMaterial.Icon.gmd_volume_up).color(Color.WHITE).sizeDp(20));
        fabVolume.setSize(MovableFloatingActionSubButton.SIZE_MINI);
        final boolean musicDefaultPlay = appBrowserActivity.getCtx().getResources().getBoolean(R.bool.musicDefaultPlay);
        // If music should not start playing by default, the activity's mute flag is set and the
        // icon switches to volume-off, so the button shows muted before any playback.
        if (!musicDefaultPlay) {
            appBrowserActivity.setMuteVolume(true);
            fabVolume.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx())
                    .icon(GoogleMaterial.Icon.gmd_volume_off).color(Color.WHITE).sizeDp(24));
        }

        fabClearUser = appBrowserActivity.findViewById(R.id.fab_clear_user);
        fabClearUser.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx())
                .icon(GoogleMaterial.Icon.gmd_vpn_key).color(Color.WHITE).sizeDp(20));
        fabClearUser.setSize(MovableFloatingActionSubButton.SIZE_MINI);

        // flHolder and wv must be bound here because bindEvents attaches a touch listener to wv
        // and goHome reads flHolder.
        flHolder = appBrowserActivity.findViewById(R.id.fl_holder);
        wv = appBrowserActivity.findViewById(R.id.webview);
    }

    /**
     * Pulls the main button back inside its parent when it lies outside; e.g. parent 1080x1920 and
     * fab 168x168 give maxX 912 and maxY 1752, so x=1000 becomes 912. A negative coordinate also
     * snaps to the max edge, not to 0.
     */
    public void resetFabXY() {
        View parent = (View) this.fab.getParent();
        final int parentWidth = parent.getWidth();
        final int parentHeight = parent.getHeight();
        float x = this.fab.getX();
        float y = this.fab.getY();
        final int fabWidth = this.fab.getWidth();
        final int fabHeight = this.fab.getHeight();
        final float maxX = parentWidth - fabWidth;
        final float maxY = parentHeight - fabHeight;

        boolean offsetPosition = false;

        if (x > maxX || x < 0) {
            x = maxX;
            offsetPosition = true;
        }

        if (y > maxY || y < 0) {
            y = maxY;
            offsetPosition = true;
        }

        // Only moves when a coordinate was out of range; duration 0 makes the jump immediate, and
        // setSubItemsXY moves the sub-items to the same spot.
        if(offsetPosition){
            this.fab.animate().x(x).y(y).setDuration(0).start();
            this.fab.setSubItemsXY(x, y);
        }
    }

    private void bindEvents() {
        // One listener serves all four sub-buttons, dispatching on view id; after any branch the
        // sub-item menu is closed.
        View.OnClickListener fabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.fab_home:
                        goHome();
                        break;
                    case R.id.fab_info:
                        showAboutUsDialog();
                        break;
                    case R.id.fab_volume:
                        // With no media player the volume tap does nothing except close the menu;
                        // otherwise it toggles between playing with mute off and paused with mute
                        // on, swapping the icon to match.
                        if (appBrowserActivity.getAppMediaPlayer() != null) {
                            if (!appBrowserActivity.getAppMediaPlayer().isPlaying()) {
                                appBrowserActivity.setMuteVolume(false);
                                appBrowserActivity.getAppMediaPlayer().start();
                                fabVolume.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx())
                                        .icon(GoogleMaterial.Icon.gmd_volume_up).color(Color.WHITE).sizeDp(24));
                            } else {
                                appBrowserActivity.setMuteVolume(true);
                                appBrowserActivity.getAppMediaPlayer().pause();
                                fabVolume.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx())
                                        .icon(GoogleMaterial.Icon.gmd_volume_off).color(Color.WHITE).sizeDp(24));
                            }
                        }
                        break;
                    case R.id.fab_clear_user:
                        showDeleteLoginInfoDialog();
                        break;
                }
                fab.closeFabSubItems();
            }
        };
        fabHome.setOnClickListener(fabClickListener);
        fabInfo.setOnClickListener(fabClickListener);
        fabVolume.setOnClickListener(fabClickListener);
        fabClearUser.setOnClickListener(fabClickListener);

        // Returning false leaves the touch unconsumed, so the WebView still handles scrolling and
        // taps as usual.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Request headers, including a fixed resolution cookie; rebuilding replaces the whole map.
     */
    private void initHeaders() {
        headers = new HashMap<>();
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
        headers.put("Accept-Encoding", "gzip, deflate, br");
        headers.put("Cache-Control", "max-age=0");
        headers.put("Connection", "keep-alive");
        headers.put("Upgrade-Insecure-Requests", "1");
        headers.put("Cookie", "resolution=1024x768;");
    }

    /**
     * WebView methods belong on the UI thread, so the cache clear goes through runOnUiThread; from
     * another thread it is posted and may run after queryProjectInfo starts.
     */
    private void clearCache() {
        appBrowserActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wv.clearCache(true);
            }
        });
        // Re-queries project info with true, then stops and drops the media player, so a following
        // goHome finds no player and skips its volume handling.
        appBrowserActivity.queryProjectInfo(true);
        if (appBrowserActivity.getAppMediaPlayer() != null) {
            appBrowserActivity.getAppMediaPlayer().stop();
            appBrowserActivity.setAppMediaPlayer(null);
        }

    }

    /**
     * Registers the sub-buttons with the main button; must run after bindViews has assigned the
     * fields.
     */
    private void setAttrs() {
        fab.addSubItem(fabHome);
        fab.addSubItem(fabInfo);
        fab.addSubItem(fabVolume);
        fab.addSubItem(fabClearUser);
    }

    /**
     * webView init
     */
    void initWebView(WebView wv, boolean deleteSessionCookies) {
        // Takes the WebView as a parameter so it can set up views other than the main one; a null
        // view is ignored.
        if (wv == null) return;
        WebSettings settings = wv.getSettings();
        // JavaScript is required for the AndroidInterface bridge added below; window opening and
        // multiple-window support let pages request new windows through the chrome client.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setNeedInitialFocus(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setSaveFormData(true);
        settings.setDefaultFontSize(12);
        settings.setDefaultFixedFontSize(12);
        // Lets page media start without a user tap, alongside the app's own music player.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // User agent is the platform default plus " agwv portable"; loadPage rebuilds the same
        // string, so both places must change together.
        String defaultUserAgent = WebSettings.getDefaultUserAgent(appBrowserActivity.getCtx());
        String userAgentString = defaultUserAgent + " agwv portable";
        Log.d(TAG, userAgentString);
        settings.setUserAgentString(userAgentString);
        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.setVerticalScrollBarEnabled(true);
        wv.setHorizontalScrollBarEnabled(true);
        setCookieManager(wv, deleteSessionCookies);
        wv.requestFocusFromTouch();
        // Exposes WebAppInterface to page scripts under the global name AndroidInterface.
        WebAppInterface webAppInterface = new WebAppInterface(appBrowserActivity);
        wv.addJavascriptInterface(webAppInterface, "AndroidInterface");
        // Chrome and view clients are attached last, after settings and cookies are ready.
        wv.setWebChromeClient(new AppWebChromeClient(appBrowserActivity));
        wv.setWebViewClient(new AppWebViewClient(appBrowserActivity));
    }

    /**
     * setCookieManager
     *
     * @param webView WebView被設定的値
     * @param deleteSessionCookies セッションCookieを削除するか否か
     */
    private void setCookieManager(WebView webView, boolean deleteSessionCookies) {
        Log.d(TAG, String.format("setCookieManager(%b)", deleteSessionCookies));
        // CookieManager is a process-wide singleton, so accepting cookies here applies to every
        // WebView, while the third-party setting is per view.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from API 21 (Lollipop), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (deleteSessionCookies) {
            cookieManager.removeSessionCookie();
        }
    }

    public void goHome() {
        Log.d(TAG, "goHome flHolder.getChildCount(): " + flHolder.getChildCount());
        // Records, before popping, whether only the main WebView was present; e.g. with three
        // children two are destroyed and no reload happens, with one child the start page reloads.
        boolean isOnlyMainWebView = flHolder.getChildCount() == 1;

        // Pops and destroys the top child until one remains, the main WebView added first.
        while (flHolder.getChildCount() != 1) {
            if (flHolder.getChildCount() > 1) {
                WebView lastWebView = getLastWebView();
                flHolder.removeView(lastWebView);
                lastWebView.destroy();
                Log.d(TAG, String.format("flHolder.childCount=%d", flHolder.getChildCount()));
            }
            // Exit guard: with zero children the != 1 condition would never turn false.
            if (flHolder.getChildCount() <= 0) {
                break;
            }
        }
        // when only the main WebView was open, reload the start page if one is set
        if (isOnlyMainWebView) {
            appBrowserActivity.setAppOrientation();
            if (!"".equals(appBrowserActivity.getWebpage())) {
                appBrowserActivity.getViewHolder().loadPage(appBrowserActivity.getWebpage());
            }
        }
        // If a player exists, the volume sub-button is shown again and playback resumes unless the
        // user has muted it.
        if (appBrowserActivity.getAppMediaPlayer() != null) {
            fab.setSubItemsShow(fabVolume, true);
            if (appBrowserActivity.isNotAppMuteVolume() && !appBrowserActivity.getAppMediaPlayer().isPlaying()) {
                appBrowserActivity.getAppMediaPlayer().start();
            }
        }
    }

    /**
     * Two-step report: AppLogApi.sign returns a token under data.token, then saveHijackLog sends
     * device brand and model, SDK level with release (e.g. "33 (13)"), app version "name(code)",
     * the checked URL and header JSON; failures are only logged.
     */
    void saveHijackLog(final String checkUrl, final String jsonHeaderDetailString) {
        AppLogApi.sign(appBrowserActivity.getCtx(), appBrowserActivity.getProjectInfo().getProjectName(), new OnApiResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String demoBD = Build.BRAND + " " + Build.MODEL;
                    String demoSystem = Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
                    String demoVersion = getVersionName(appBrowserActivity.getCtx()) +
                                "(" + getVersionCode(appBrowserActivity.getCtx()) + ")";
                    // A response without a "data" object throws JSONException, which is printed
                    // and skips the save call; a missing token becomes an empty string through
                    // optString.
                    String getToken = response.getJSONObject("data").optString("token");
                    AppLogApi.saveHijackLog(appBrowserActivity.getCtx(), appBrowserActivity.getProjectInfo().getProjectName(),
                            demoBD, demoSystem, demoVersion, checkUrl, jsonHeaderDetailString, getToken, new OnApiResponseListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d(TAG, "Save Hijack Log Done!!!");
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d(TAG, "Save Hijack Log Failed!!!");
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Sign Get Token Failed!!!");
            }
        });
    }

    /**
     * Resets the user agent before each load, then loads the URL into the main WebView, not into
     * the top of the stack.
     */
    public void loadPage(String val) {
        wv.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(appBrowserActivity.getCtx())
                + " agwv portable");
        wv.loadUrl(val);
    }

    /**
     * Top of the flHolder stack; returns null when the last child is not a WebView, and also with
     * no children, as getChildAt returns null for index -1.
     */
    public WebView getLastWebView() {
        int childCount = flHolder.getChildCount();
        View view = flHolder.getChildAt(childCount - 1);
        WebView wv = null;
        if (view instanceof WebView) {
            wv = (WebView) view;
        }
        return wv;
    }

    /**
     * Not a pure query: walking down from the top, each WebView without history is removed and
     * destroyed until one with history or only the main view is left. E.g. three views with
     * history only in the middle one: the top is destroyed and true is returned with two left.
     */
    public boolean canGoBack() {
        boolean result = false;
        Log.d(TAG, "canGoBack >>>Begin<<<");

        do {
            WebView wv = getLastWebView();
            if (wv != null && wv.canGoBack()) {
                result = true;
                break;
            }
            if (flHolder.getChildCount() == 1) {
                break;
            }
            if (flHolder.getChildCount() > 1) {
                WebView lastWebView = getLastWebView();
                flHolder.removeView(lastWebView);
                lastWebView.destroy();
                Log.d(TAG, String.format("flHolder.childCount=%d", flHolder.getChildCount()));
            }
        } while (flHolder.getChildCount() > 0);

        Log.d(TAG, "canGoBack <<<End>>>");
        return result;
    }

    /**
     * When the given view has history, resets orientation and returns home via goHome rather than
     * stepping back one page; otherwise does nothing.
     */
    public void goBack(WebView wv) {
        if (wv != null && wv.canGoBack()) {
            appBrowserActivity.setAppOrientation();
            goHome();
        }
    }

    private void showAboutUsDialog() {
        // Showing a dialog on a destroyed or finishing activity fails with a window token error,
        // so the dialog is skipped then.
        if (!appBrowserActivity.isDestroyed() && !appBrowserActivity.isFinishing()) {
            View aboutUsView = LayoutInflater.from(appBrowserActivity.getCtx()).inflate(R.layout.about_us, null);
            String verName = Utils.getAppVersionName(appBrowserActivity.getCtx());
            int verCode = Utils.getAppVersionCode(appBrowserActivity.getCtx());
            TextView tv = aboutUsView.findViewById(R.id.tv_version);
            // Version text reads "name(code)", e.g. "1.2.3(1020300)".
            tv.setText(String.format(Locale.getDefault(),"%s(%d)", verName, verCode));
            AlertDialog.Builder builder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
            builder.setView(aboutUsView);
            final AlertDialog dlg = builder.create();
            dlg.show();

            // The clear button dismisses first, then clears cache and media and returns home,
            // reloading the start page if only the main view remains.
            Button clearBt = aboutUsView.findViewById(R.id.clear_bt);
            clearBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    clearCache();
                    goHome();
                }
            });
        }
    }

    public void showUpdateVersionDialog() {
        String verName = getVersionName(appBrowserActivity.getCtx());
        long verCode = getVersionCode(appBrowserActivity.getCtx());
        Log.d(TAG, "get projectAppVersionCode: " + verCode);
        // Version data is read before this check, but nothing is shown without project info.
        if (appBrowserActivity.getProjectInfo() == null) return;
        String projectAppUpdateInfo = appBrowserActivity.getProjectInfo().getAppUpdate();
        Log.d(TAG, "get projectAppUpdateInfo: " + projectAppUpdateInfo);
        if (projectAppUpdateInfo == null || projectAppUpdateInfo.equals("") || projectAppUpdateInfo.equals("null")) {
            long appendPatch = verCode - computeVersionCode(verName, 0);
            appBrowserActivity.getProjectInfo().setAppUpdate("{" + "\"and_version\":" + "\"" + verName + "\", "
                    + "\"append_patch\":" + "\"" + appendPatch + "\", "
                    + "\"and_update_url\":" + "\"\", "
                    + "\"and_update_message\":" + "\"\"" + "}");
            projectAppUpdateInfo = appBrowserActivity.getProjectInfo().getAppUpdate();
        }

        JSONObject jsonObj;
        try {
            // Update info goes through Utils.removeUTFCharacters before parsing; fields missing
            // from the JSON come back as "" or 0 through the opt getters.
            jsonObj = new JSONObject(Utils.removeUTFCharacters(projectAppUpdateInfo).toString());
            String andVersion = jsonObj.optString("and_version");
            int appendPatch = jsonObj.optInt("append_patch");
            String andUpdateUrl = jsonObj.optString("and_update_url");
            String andUpdateMessage = jsonObj.optString("and_update_message");
            Log.d(TAG, "get projectAppUpdate andVersion: " + andVersion);
            Log.d(TAG, "get projectAppUpdate appendPatch: " + appendPatch);
            long updateVersionCode = computeVersionCode(andVersion, appendPatch);
            Log.d(TAG, "get projectAppUpdate updateVersionCode: " + updateVersionCode);
            // Dialog shows only if a version and URL are present and the computed code exceeds the
            // installed one; e.g. "1.3.0" patch 0 gives 1030000 > 1020305.
            if (!andVersion.equals("") && !andUpdateUrl.equals("")) {
                if (updateVersionCode > verCode) {
                    View updateVersionView = LayoutInflater.from(appBrowserActivity.getCtx()).inflate(R.layout.version_update, null);
                    TextView tv = updateVersionView.findViewById(R.id.update_version_msg);
                    tv.setText(andUpdateMessage);
                    AlertDialog.Builder builder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
                    builder.setView(updateVersionView);
                    final AlertDialog dlg = builder.create();
                    dlg.show();

                    View laterBt = updateVersionView.findViewById(R.id.update_later_bt);
                    laterBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });

                    View updateNowBt = updateVersionView.findViewById(R.id.update_now_bt);
                    // Update-now opens the URL with ACTION_VIEW in whatever app handles it; the
                    // dialog stays open.
                    updateNowBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(andUpdateUrl));
                            appBrowserActivity.startActivity(intent);
                        }
                    });
                }
            }
        } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Log.d(TAG, "get projectAppUpdate msg Exception:" + Utils.printStackTrace(e));
        }
    }

    /**
     * Confirm encrypts the given login string with the activity's key store helper and stores the
     * result via setInput; cancel leaves the stored value untouched.
     */
    public void showSaveLoginInfoDialog(final String loginInfo) {
        View saveUserLoginInfoView = LayoutInflater.from(appBrowserActivity.getCtx()).inflate(R.layout.save_user_login_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
        builder.setView(saveUserLoginInfoView);
        final AlertDialog saveInfoDia = builder.create();
        saveInfoDia.show();

        View cancelBt = saveUserLoginInfoView.findViewById(R.id.save_user_login_info_cancel_bt);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfoDia.dismiss();
            }
        });

        View confirmBt = saveUserLoginInfoView.findViewById(R.id.save_user_login_info_confirm_bt);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "showSaveLoginInfoDialog do save");
                String encryptString = appBrowserActivity.getKeyStoreUtil().encrypt(loginInfo);
                appBrowserActivity.getKeyStoreSpUtil().setInput(encryptString);
                saveInfoDia.dismiss();

            }
        });
    }

    /**
     * Confirm overwrites the stored login value with an empty string; cancel only dismisses.
     */
    public void showDeleteLoginInfoDialog() {
        View deleteUserLoginInfoView = LayoutInflater.from(appBrowserActivity.getCtx()).inflate(R.layout.delete_user_login_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
        builder.setView(deleteUserLoginInfoView);
        final AlertDialog deleteInfoDia = builder.create();
        deleteInfoDia.show();

        View cancelBt = deleteUserLoginInfoView.findViewById(R.id.delete_user_login_info_cancel_bt);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteInfoDia.dismiss();
            }
        });

        View confirmBt = deleteUserLoginInfoView.findViewById(R.id.delete_user_login_info_confirm_bt);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appBrowserActivity.getKeyStoreSpUtil().setInput("");
                deleteInfoDia.dismiss();
            }
        });
    }

    public void showConnectFailedDialog() {
        View connectFailedView = LayoutInflater.from(appBrowserActivity.getCtx()).inflate(R.layout.connect_failed, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
        builder.setView(connectFailedView);
        // Not cancelable, so back or an outside tap cannot close it; the retry button is the only
        // way out and runs clearCache then goHome.
        builder.setCancelable(false);
        final AlertDialog cfDia = builder.create();
        cfDia.show();

        Button tryReloadBt = connectFailedView.findViewById(R.id.try_reload_bt);
        tryReloadBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cfDia.dismiss();
                clearCache();
                goHome();
            }
        });
    }

    /**
     * Same recovery flow as showConnectFailedDialog with the game failure layout and a back-home
     * button.
     */
    void showConnectGameFailedDialog() {
        View connectGameFailedView = LayoutInflater.from(appBrowserActivity.getCtx())
                .inflate(R.layout.connect_game_failed, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
        builder.setView(connectGameFailedView);
        builder.setCancelable(false);
        final AlertDialog gfDia = builder.create();
        gfDia.show();

        Button backHome = connectGameFailedView.findViewById(R.id.back_home_bt);
        backHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gfDia.dismiss();
                clearCache();
                goHome();
            }
        });
    }

    /**
     * Installed versionName, or an empty string if the package lookup throws.
     */
    public String getVersionName(Context context) {
        String verName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageName() 取得目前套件名稱
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // 取得 verName 欄位
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Installed version code, or 0 if the lookup throws; from API 28 (P) the long form is used,
     * which also carries the major part.
     */
    public long getVersionCode(Context context) {
        long verCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageName() 取得目前套件名稱
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                verCode = packageInfo.getLongVersionCode();
            } else {
                verCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Packs "major.minor.patch" as major*1000000 + minor*10000 + patch*100 + appendPatch; e.g.
     * "1.2.3" with 5 gives 1020305. Parts past the third are ignored; fewer than three throw
     * ArrayIndexOutOfBoundsException, non-digits NumberFormatException.
     */
    private long computeVersionCode(String version, int appendPatch) {
        String[] updateVersion = version.split("\\.");
        return (Integer.parseInt(updateVersion[0]) * 1000000) + (Integer.parseInt(updateVersion[1]) * 10000) +
                (Integer.parseInt(updateVersion[2]) * 100) + appendPatch;
    }

    /**
     * Returns the main WebView, not necessarily the top of the flHolder stack; use getLastWebView
     * for that.
     */
    public WebView getWebView() {
        return wv;
    }

    public ProgressBar getLoadingProgressBar() {
        return loadingProgressBar;
    }

    /**
     * Frame holding the WebView stack that goHome, canGoBack and getLastWebView work on.
     */
    public FrameLayout getFlHolder() {
        return flHolder;
    }

    public MovableFloatingActionButton getFab() {
        return fab;
    }

    public MovableFloatingActionSubButton getFabVolume() {
        return fabVolume;
    }
}
