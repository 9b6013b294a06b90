/*
 * Connects a WebView's page events to the hosting browser activity. Load progress drives the
 * activity's progress bar, and popup windows become extra WebViews stacked in the holder frame.
 * File pickers are launched for an activity result, with the page's callback parked on the
 * activity, and JavaScript alerts become toasts. The progress and window handlers act only when
 * the activity's view holder exists. Opening a window pauses the media player and hides the volume
 * sub-item, and closing it undoes both, so the two handlers must stay paired.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.activities.GbrowserActivity;

public class AppWebChromeClient extends WebChromeClient {
    private static final String TAG = "AppWebChromeClient";
    /**
     * The activity owns the UI, handler, media player and pending upload callbacks that this
     * client reads and writes.
     */
    private GbrowserActivity appBrowserActivity;

    public AppWebChromeClient(GbrowserActivity appBrowserActivity){
        this.appBrowserActivity = appBrowserActivity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // With no view holder the update is dropped, and newProgress goes to the bar unchanged.
        if(appBrowserActivity.getViewHolder() != null)
            appBrowserActivity.getViewHolder().getLoadingProgressBar()
                    .setProgress(newProgress);
    }

    /**
     * Returning true tells WebView that a window was supplied through resultMsg. With no view
     * holder it returns false and the popup is refused. The new view fills the holder frame and is
     * added last, so it draws over the original page.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.d(TAG, String.format("onCreateWindow(%b, %b, %s)  >>>begin<<<", isDialog, isUserGesture, resultMsg.toString()));
        boolean isNewWebViewOpen = false;

        if(appBrowserActivity.getViewHolder() != null){

            // Collapses the floating button's sub-items before the popup covers the page.
            appBrowserActivity.getViewHolder().getFab().closeFabSubItems();

            if(appBrowserActivity.getAppMediaPlayer() != null) {
                appBrowserActivity.getAppMediaPlayer().pause();
                appBrowserActivity.getViewHolder().getFab().setSubItemsShow(appBrowserActivity.getViewHolder().getFabVolume(), false);
            }

            WebView newWebView = new WebView(appBrowserActivity.getCtx());
            //新開視窗的設定可與原視窗相同
            appBrowserActivity.getViewHolder().initWebView(newWebView, false);

            newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            appBrowserActivity.getViewHolder().getFlHolder().addView(newWebView);

            Log.d(TAG, String.format("after addView flHolder.childCount=%d", appBrowserActivity.getViewHolder().getFlHolder().getChildCount()));

            // The transport in resultMsg.obj carries the new WebView back to the opener.
            // setWebView must run before sendToTarget, or the opener gets no window.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            isNewWebViewOpen = true;

            // Shows the loading panel over the freshly added window.
            appBrowserActivity.findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);
        }

        Log.d(TAG, "onCreateWindow <<<End>>>");

        return isNewWebViewOpen;
    }

    /**
     * Removes the popup's view from the frame before destroying it, then lets the activity restore
     * its orientation. Playback resumes only if the app isn't muted and the player is not already
     * playing, so a running player is not restarted.
     */
    @Override
    public void onCloseWindow(WebView view) {
        Log.d(TAG, "onCloseWindow >>>Begin<<<");

        if(appBrowserActivity.getViewHolder() != null) {
            Log.d(TAG, String.format("before remove flHolder.childCount=%d", appBrowserActivity.getViewHolder().getFlHolder().getChildCount()));
            appBrowserActivity.getViewHolder().getFlHolder().removeView(view);
            view.destroy();
            appBrowserActivity.setAppOrientation();

            if (appBrowserActivity.getAppMediaPlayer() != null) {
                appBrowserActivity.getViewHolder().getFab().setSubItemsShow(appBrowserActivity.getViewHolder().getFabVolume(), true);
                if (appBrowserActivity.isNotAppMuteVolume() && !appBrowserActivity.getAppMediaPlayer().isPlaying()) {
                    appBrowserActivity.getAppMediaPlayer().start();
                }
            }
        }
        Log.d(TAG, "onCloseWindow <<<End>>>");
    }

    // 舊版 WebView 選擇檔案
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        appBrowserActivity.setmUploadMessage(uploadMsg);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        appBrowserActivity.startActivityForResult(
                Intent.createChooser(i, "File Browser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    // 以 FileChooserParams 選擇檔案
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {

        // A chooser that is still waiting gets null, so that page's request ends before the new
        // callback replaces it.
        if (appBrowserActivity.getmUploadMessage5() != null) {
            appBrowserActivity.getmUploadMessage5().onReceiveValue(null);
            appBrowserActivity.setmUploadMessage5(null);
        }

        appBrowserActivity.setmUploadMessage5(filePathCallback);

        // createIntent builds the picker intent from the page's accept types and mode. If no
        // activity can handle it, the callback is cleared and false hands the request back to
        // WebView. Returning true means the activity must answer filePathCallback later.
        Intent intent = fileChooserParams.createIntent();
        try {
            appBrowserActivity.startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5);

        } catch (ActivityNotFoundException e) {
            appBrowserActivity.setmUploadMessage5(null);
            return false;
        }
        return true;
    }

    //当webview中alert时，在onJsAlert方法中以Toast显示
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        // Confirming at once lets the page script continue without a dialog, and returning true
        // stops WebView from showing its own alert.
        Log.i("MainActivity", "onJsAlert url="+ url + ";message=" + message);

        Toast.makeText(appBrowserActivity, message, Toast.LENGTH_LONG).show();
        result.confirm();
        return true;
    }

    /**
     * These two request codes tell apart the legacy and FileChooserParams picker paths in the
     * activity's result handling.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 5173;
    private static final int FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 5174;
}
