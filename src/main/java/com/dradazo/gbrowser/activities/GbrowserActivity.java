/*
 * Main browser screen. Its onCreate sets up fonts, a crash handler, keystore helpers and the
 * notification permission, fetches the public IP, goes fullscreen, locks orientation, then builds
 * the ViewHolder that drives the web views and floating button. It next picks a server URL from
 * resources, wraps it in a ProjectInfo and runs the splash screen and background music once the
 * screen's real orientation matches the locked one. Getters and setters expose the handler, the
 * timeout and loading runnables, the media player, the mute flag and the file-chooser callbacks to
 * ViewHolder and other helpers. Upload callbacks stored through the setters are answered in
 * onActivityResult.
 */
package com.dradazo.gbrowser.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.Settings;
import com.dradazo.gbrowser.Utils.JsonUtil;
import com.dradazo.gbrowser.Utils.TopExceptionHandler;
import com.dradazo.gbrowser.Utils.cryptor.KeyStoreSpUtil;
import com.dradazo.gbrowser.Utils.cryptor.KeyStoreUtil;
import com.dradazo.gbrowser.Utils.webview.ViewHolder;
import com.dradazo.gbrowser.misc.AndroidBug5497Workaround;
import com.dradazo.gbrowser.models.ProjectInfo;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GbrowserActivity extends BaseActivity {

    // Short device id built from the lengths of build properties
    String m_szDevIDShort = "35" +
            (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
            (Build.ID.length() % 10) + (Build.USER.length() % 10) +
            (Build.TYPE.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) +
            (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
    String myIP = "";
    String webpage = "";
    boolean yt = false;
    private static final String TAG = "GbrowserActivity";
    private Runnable loadUrlTimeoutR;
    private Runnable invisibleLoadingScreenR;
    private ProjectInfo projectInfo;
    private ViewHolder viewHolder;
    private OrientationEventListener mOrientationListener;
    private MediaPlayer mPlayer;
    private int mPlayerCount = 0;
    /**
     * Milliseconds the splash layout stays up when the customized caveat equals 1.
     */
    private final static int SPLASH_TIME_OUT = 3000;
    /**
     * The two request codes tell onActivityResult which stored upload callback to answer.
     */
    private final static int FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 5174;
    private final static int FILE_CHOOSER_RESULT_CODE = 5173;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;
    /**
     * Playback order for the "all" music mode; mPlayerCount indexes into this array modulo its
     * length.
     */
    private final int[] musicResIDs = new int[]{R.raw.music_1, R.raw.music_2, R.raw.music_3, R.raw.music_4};
    private boolean isMuteVolume = false;
    /**
     * False until invisibleLoadingScreenR runs; setAppOrientation reads it to decide whether a
     * free orientation may be unlocked.
     */
    private boolean hasDoOnCreateStage = false;
    /**
     * The Configuration orientation the screen must reach before startAppScreenAndBgm proceeds.
     */
    private int checkConfigurationOrientation;
    public void restart() {
        Intent intent = new Intent(GbrowserActivity.this, GbrowserActivity.class);

        // finishAffinity closes every activity of this task, so only the new instance remains.
        startActivity(intent);
        finishAffinity();
    }
    /**
     * Returns "35" plus eleven digits, each a build property's length mod 10, 13 characters in
     * all; a BOARD of length 7 gives 7 and a BRAND of length 12 gives 2.
     */
    public String getMyUUID() {

        return m_szDevIDShort;
    }
    private KeyStoreUtil keyStoreUtil;
    private KeyStoreSpUtil keyStoreSpUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the splash screen library expects.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Sets the global ViewPump with a default Roboto font; it applies through the context
        // wrapped in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-RobotoRegular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Register TopExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        keyStoreSpUtil = new KeyStoreSpUtil(getApplicationContext());
        keyStoreUtil  = new KeyStoreUtil(getApplicationContext(), keyStoreSpUtil);

        // get notification permission from api level 33
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 starts the permission dialog; startup carries on without waiting
            // for the answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
        }
        // Blocks onCreate for up to the lookup's connect and read timeouts.
        generateIP();
        // Turn off some system UI settings
        setSystemUISetting();

        setContentView(R.layout.main_activity);

        // Fix address bar blocked by input keyboard
        AndroidBug5497Workaround.assistActivity(this);

        // Runs before queryProjectInfo so checkConfigurationOrientation is set before
        // startAppScreenAndBgm compares against it.
        setAppOrientation();

        // Runs before bindViews, so ctx, handler and both runnables exist when ViewHolder is built
        // with this activity.
        initVars();

        bindViews();

        if (projectInfo == null) {
            queryProjectInfo(false);
        }
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (viewHolder != null) {
            // Collapses the floating button's sub-items so they are not left open across a
            // rotation or resize.
            viewHolder.getFab().closeFabSubItems();
        }
    }
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        if (viewHolder != null) {
            // Waits 100 ms, then collapses the FAB sub-items; the Handler uses the current
            // thread's looper, here the main one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewHolder.getFab().closeFabSubItems();
                }
            }, 100);
        }
        // Resumes music paused in onPause, and starts a freshly created player, unless the user
        // muted it.
        if (mPlayer != null && !isMuteVolume) {
            mPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        if (mPlayer != null) {
            mPlayer.pause();
        }
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        if (viewHolder != null && viewHolder.canGoBack()) {
            // Navigates back inside the last web view instead of leaving the activity while
            // history remains.
            viewHolder.goBack(viewHolder.getLastWebView());
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is created in setAppOrientation, which onCreate always calls before this
        // can run.
        mOrientationListener.disable();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again each time the window regains focus, as after a dialog
        // closes.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Legacy chooser callback takes a single Uri; it is cleared after delivery so it is
        // answered at most once.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mUploadMessage == null) {
                return;
            }
            // A cancelled pick or a missing intent hands the page null.
            Uri result =
                    intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5) {
            if (mUploadMessage5 == null) {
                return;
            }
            // parseResult turns the result code and intent into a Uri array, or null when the pick
            // was cancelled.
            mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mUploadMessage5 = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wrapping the base context lets ViewPump intercept inflation and apply the Calligraphy
        // font.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /*********************
     * Initialize Methods
     *********************/

    @Override
    protected void initVars() {
        super.initVars();
        Log.d(TAG, "initVars");


        // Stops the page, clears the progress bar and offers a retry dialog; it is handed out
        // through getLoadUrlTimeoutR for posting on the handler.
        loadUrlTimeoutR = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "loadUrlTimeR is triggered");

                if (viewHolder != null) {
                    viewHolder.getWebView().stopLoading();
                    viewHolder.getLoadingProgressBar().setProgress(0);
                    viewHolder.showConnectFailedDialog();
                }
            }
        };
        // Marks startup finished, then reapplies orientation so a free orientation setting can now
        // unlock rotation, and shows the update dialog.
        invisibleLoadingScreenR = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "invisibleLoadingScreenR is triggered");

                hasDoOnCreateStage = true;

                setAppOrientation();

                if (viewHolder != null) {
                    viewHolder.showUpdateVersionDialog();
                }
            }
        };
    }

    public void setLoadingScreenGone() {
        // Loads the home page first, then hides the loading and splash layers over the web view.
        viewHolder.goHome();
        (findViewById(R.id.loading_screen)).setVisibility(View.GONE);
        (findViewById(R.id.splash_screen)).setVisibility(View.GONE);
    }

    private void bindViews() {
        viewHolder = new ViewHolder(this);
    }

    /*********************
     * Initialize Methods
     *********************/

    /**
     * Parse JSON format information of the project.
     */
    public void queryProjectInfo(boolean needToRestart) {
        // Stays empty if the url and port arrays differ in length, so convertProjectInfo gets an
        // empty object.
        JSONObject projectInfoJson = new JSONObject();

        try {
            Context ctx = getApplicationContext();
            String[] urlArray = ctx.getResources().getStringArray(R.array.url);
            String portArray[] = ctx.getResources().getStringArray(R.array.port);
            String customerServiceUrl = ctx.getResources().getString(R.string.customer_service_url);

            if (urlArray.length == portArray.length) {
                // Hashes the current minute since the epoch, so every call within the same minute
                // picks the same server.
                MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
                long time = System.currentTimeMillis();
                time /= 1000;
                time /= 60;
                String currentTime = Long.valueOf(time).toString();
                // The first digest byte masked to 0 to 255 selects the entry; byte 0xC8 is 200,
                // and 200 % 3 picks index 2 of three URLs.
                byte messageDigest[] = algorithm.digest(currentTime.getBytes());

                // generate a random index.
                int index = (messageDigest[0] & 0xFF) % urlArray.length;
                Log.d("randomIndex", String.format("index: %d, value: %s", index, urlArray[index]));
                projectInfoJson.put("projectname", "");
                projectInfoJson.put("website", urlArray[index]);
                projectInfoJson.put("url", urlArray[index]);
                projectInfoJson.put("port", portArray[index]);
                projectInfoJson.put("customer_service_url", customerServiceUrl);
                // Timeout and style are fixed strings; the style asks for portrait and music_5.
                projectInfoJson.put("timeout", "300");
                projectInfoJson.put("customized_style", "{\"direction\" : \"portrait\", \"app_music\" : \"music_5\"}");

            }
        } catch (JSONException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Builds ProjectInfo even after a caught exception, then starts splash and music from it.
        projectInfo = JsonUtil.convertProjectInfo(projectInfoJson);
        startAppScreenAndBgm();
    }
    public void setAppOrientation() {
        // Portrait is the fallback whenever the resource value matches neither case below.
        int orientationRequested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Context ctx = getApplicationContext();
        String orientation = ctx.getResources().getString(R.string.isHorizontal);
        switch (orientation) {
            case "landscape":
                orientationRequested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                checkConfigurationOrientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            case "portrait":
                orientationRequested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                checkConfigurationOrientation = Configuration.ORIENTATION_PORTRAIT;
                break;
            default:
                // During startup a free orientation is still locked to portrait so the splash
                // check has a fixed target; afterwards rotation is unlocked and
                // checkConfigurationOrientation keeps its last value.
                if (!hasDoOnCreateStage) {
                    orientationRequested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    checkConfigurationOrientation = Configuration.ORIENTATION_PORTRAIT;
                } else {
                    orientationRequested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
                break;
        }


        // Set app orientation
        setRequestedOrientation(orientationRequested);

        // Created once; later calls from invisibleLoadingScreenR only change the requested
        // orientation.
        if (this.mOrientationListener == null) {
            this.mOrientationListener = new OrientationEventListener(this,
                    SensorManager.SENSOR_DELAY_NORMAL) {

                public void onOrientationChanged(int orientation) {

                    // Ignores readings while the device lies flat; any other angle repositions the
                    // floating button.
                    if (orientation == ORIENTATION_UNKNOWN)
                        return;
                    if (viewHolder != null) {
                        viewHolder.resetFabXY();
                    }

                }
            };


            // Enabled only when the sensor can report orientation.
            if (this.mOrientationListener.canDetectOrientation()) {
                Log.v(TAG, "Can detect orientation");
                this.mOrientationListener.enable();
            } else {
                Log.v(TAG, "Cannot detect orientation");
                this.mOrientationListener.disable();
            }
        }
    }

    private void setSystemUISetting() {
        Window mWindow = getWindow();
        // Detect visibility change of navigation bar and status bar
        mWindow.getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // The fullscreen flag is clear when the status bar has reappeared; the
                        // bars are hidden again after 2500 ms.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideSystemUI();
                                }
                            }, 2500);
                        }
                    }
                });
        // Turn off status bar and navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Alpha 100 of 255 gives bars a partly transparent black.
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(Color.argb(100, 0, 0, 0));
            mWindow.setNavigationBarColor(Color.argb(100, 0, 0, 0));
        } else {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

    }


    private void hideSystemUI() {
        // IMMERSIVE, not sticky, hides both bars and lays content out beneath them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );
    }

    /*********************
     * Setup App Method
     *********************/


    private void setBackgroundMusic() {

        Log.i(TAG, "***** CustomizedAppMusic: " + projectInfo.getCustomizedAppMusic());
        // The music resource flag turns background music off entirely.
        if (!getApplicationContext().getResources().getBoolean(R.bool.music)) {
            return;
        }

        // Only a playing player is stopped and dropped before a new one is chosen.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer = null;
        }

        // An empty value keeps the current player and leaves the volume button as it is.
        if (!projectInfo.getCustomizedAppMusic().equals("")) {

            switch (projectInfo.getCustomizedAppMusic()) {
                case "all":
                    setAllLoopMediaPlayer();
                    break;
                case "music_1":
                    setSingleLoopMediaPlayer(R.raw.music_1);
                    break;
                case "music_2":
                    setSingleLoopMediaPlayer(R.raw.music_2);
                    break;
                case "music_3":
                    setSingleLoopMediaPlayer(R.raw.music_3);
                    break;
                case "music_4":
                    setSingleLoopMediaPlayer(R.raw.music_4);
                    break;
                case "music_5":
                    setSingleLoopMediaPlayer(R.raw.music_5);
                    break;
                default:
                    break;
            }

            // No matching value leaves mPlayer null, so the volume sub-item is hidden.
            if (viewHolder != null && mPlayer == null) {
                viewHolder.getFab().setSubItemsShow(viewHolder.getFabVolume(), false);
            }
        }
    }

    /**
     * Creation does not start playback; onResume starts the player unless muted.
     */
    private void setSingleLoopMediaPlayer(int resId) {
        mPlayer = MediaPlayer.create(GbrowserActivity.this, resId);
        mPlayer.setLooping(true);
    }

    private void setAllLoopMediaPlayer() {

        // Cycles through the four tracks; a count of 5 gives 5 % 4 = 1, which is music_2.
        mPlayer = MediaPlayer.create(GbrowserActivity.this,
                musicResIDs[mPlayerCount % musicResIDs.length]);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Advances the count, frees the finished player, builds the next and starts it at
                // once.
                mPlayerCount++;
                mPlayer.release();
                setAllLoopMediaPlayer();
                mPlayer.start();
            }
        });
    }

    private void startAppScreenAndBgm() {

        // Proceeds only when the real orientation matches the locked one; otherwise it retries
        // every 50 ms.
        if (checkConfigurationOrientation == getResources().getConfiguration().orientation) {
            setBackgroundMusic();
            final FrameLayout splashScreenLayout = findViewById(R.id.splash_screen);
            final ImageView loadingScreenLayout = findViewById(R.id.loading_image_view);
            Log.i(TAG, "***** CustomizedAppCaveat: " + projectInfo.getCustomizedAppCaveat());
            // Caveat 1 keeps the splash background for SPLASH_TIME_OUT before the home page loads.
            if (projectInfo.getCustomizedAppCaveat() == 1) {
                splashScreenLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.splash_screen_background));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Close splashScreenLayout");
                        splashScreenLayout.setVisibility(View.INVISIBLE);
                        loadingScreenLayout.setBackground(ContextCompat.getDrawable(ctx, R.drawable.loading_screen_background));
                        viewHolder.goHome();
                    }
                }, SPLASH_TIME_OUT);

            } else {
                Log.d(TAG, "Close splashScreenLayout");
                splashScreenLayout.setVisibility(View.INVISIBLE);
                // Zero delay still defers the work to a later turn of the main loop, after
                // onCreate returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingScreenLayout.setBackground(ContextCompat.getDrawable(ctx, R.drawable.loading_screen_background));
                        // The loading-gif flag decides whether the splash layer stays visible
                        // while the home page loads.
                        if (getResources().getBoolean(R.bool.is_loading_gif)) {
                            splashScreenLayout.setVisibility(View.VISIBLE);
                        } else {
                            splashScreenLayout.setVisibility(View.INVISIBLE);
                        }
                        viewHolder.goHome();
                    }
                }, 0);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAppScreenAndBgm();
                }
            }, 50);
        }

    }

    /*********************
     * getter and setter
     *********************/
    public Context getCtx() {
        return ctx;
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    public boolean isHasDoOnCreateStage() {
        return hasDoOnCreateStage;
    }

    public Handler getHandler() {
        return handler;
    }

    public Runnable getLoadUrlTimeoutR() {
        return loadUrlTimeoutR;
    }

    public Runnable getInvisibleLoadingScreenR() {
        return invisibleLoadingScreenR;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public MediaPlayer getAppMediaPlayer() {
        return mPlayer;
    }

    public void setAppMediaPlayer(MediaPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    public boolean isNotAppMuteVolume() {
        return !isMuteVolume;
    }
    public void setMuteVolume(boolean muteVolume) {
        isMuteVolume = muteVolume;
    }

    public ValueCallback<Uri> getmUploadMessage() {
        return mUploadMessage;
    }

    public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }

    public ValueCallback<Uri[]> getmUploadMessage5() {
        return mUploadMessage5;
    }

    public void setmUploadMessage5(ValueCallback<Uri[]> mUploadMessage5) {
        this.mUploadMessage5 = mUploadMessage5;
    }

    public static String getTAG() {
        return TAG;
    }

    public KeyStoreUtil getKeyStoreUtil() {
        return keyStoreUtil;
    }

    public KeyStoreSpUtil getKeyStoreSpUtil() {
        return keyStoreSpUtil;
    }

    public String getMyIP() {
        return myIP;
    }

    public void setMyIP(String myIP) {
        this.myIP = myIP;
    }

    public boolean isYt() {
        return yt;
    }

    public void setYt(boolean yt) {
        this.yt = yt;
    }

    public String getWebpage() {
        return webpage;
    }

    public void setWebpage(String webpage) {
        this.webpage = webpage;
    }

    private boolean isNotificationEnabled(Context context) {
        boolean areNotificationsEnabled;
        try {
            areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            areNotificationsEnabled = false;
        }
        return areNotificationsEnabled;
    }
    private void generateIP() {
        try {
            // A permit-all thread policy lets the following blocking network read run on the main
            // thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL whatismyip = new URL(Settings.getIpLookupUrl());
            URLConnection conn = whatismyip.openConnection();

            // One second each for connecting and reading bounds how long startup waits.
            int timeoutMs = 1000;

            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            try {
                // Stores the response's first line; on any exception myIP keeps its empty default.
                this.setMyIP(in.readLine());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

public void shareIntent(String url2copy) {
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_TEXT, url2copy);
    // Opens a chooser titled "copy" for any app that accepts plain text.
    startActivity(Intent.createChooser(sharingIntent, "copy"));
}

}
