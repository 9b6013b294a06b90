/*
 * Steers navigation and load state for the browser's WebView. Every navigation request goes
 * through one check. That check hands non-http schemes and flagged http links to other apps
 * through ACTION_VIEW and lets the rest load in place. Page start shows the loading panel and
 * clears the error flag. Page finish cancels the activity's load-timeout runnable and, when no
 * error is flagged, either resets orientation or schedules hiding the loading screen. Both error
 * callbacks and the HTTP error callback funnel into one helper that also cancels the timeout for
 * matching URLs. A private header check compares a response field against project validation data
 * and reports through a callback.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.Settings;
import com.dradazo.gbrowser.Utils.Utils;
import com.dradazo.gbrowser.Utils.checkheaders.CheckHeaders;
import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.interfaces.OnCheckHeaderResponseListener;
import com.dradazo.gbrowser.interfaces.VolleyCallBack;

import org.json.JSONObject;

public class AppWebViewClient extends WebViewClient {
    private static final String TAG = "AppWebViewClient";
    private GbrowserActivity appBrowserActivity;
    /**
     * Reset at every page start, and onPageFinished skips its UI steps while it is true.
     */
    private boolean hasReceivedError = false;
    private boolean isLoginStatus = false;
    /**
     * Holds the latest result of the script run during navigation checks, with its double quotes
     * removed.
     */
    private String loginInfoTemp = "";

    public AppWebViewClient(GbrowserActivity appBrowserActivity){
        this.appBrowserActivity = appBrowserActivity;
    }

    /**
     * Both overloads delegate to one check, so older and newer WebView versions apply the same
     * rule.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return checkShouldOverrideUrlLoadingUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
        return checkShouldOverrideUrlLoadingUrl(request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        Log.d(TAG, "onPagedStarted: " + url);

        // The panel is shown only once the activity reports its create stage done.
        if(appBrowserActivity.isHasDoOnCreateStage())
            appBrowserActivity.findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);

        hasReceivedError = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(TAG, "onPageFinished: " + url);
        Log.e("isLoginStatus1", String.valueOf(isLoginStatus));

        // The page has finished, so the pending load timeout must not fire.
        appBrowserActivity.getHandler().removeCallbacks(appBrowserActivity.getLoadUrlTimeoutR());

        if (!hasReceivedError) {
            if (appBrowserActivity.isHasDoOnCreateStage()) {
                // More than one child in the holder frame means a popup WebView from the chrome
                // client is stacked on the main one. Orientation is then set to unspecified so the
                // system chooses it. Before the create stage, the loading screen is hidden after a
                // 500 ms delay instead.
                if ((appBrowserActivity.getViewHolder().getFlHolder().getChildCount() > 1) && (appBrowserActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED))
                    appBrowserActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                appBrowserActivity.getHandler().postDelayed(appBrowserActivity.getInvisibleLoadingScreenR(), 500);
            }
        }

        Log.e("isLoginStatus2", String.valueOf(isLoginStatus));
    }

    /**
     * Both error overloads and HTTP errors share one helper. For HTTP errors the status code (for
     * example 404) fills the errorCode slot and the reason phrase fills the description.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        onReceivedErrorResponse(errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        onReceivedErrorResponse(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response){
        onReceivedErrorResponse(response.getStatusCode(), response.getReasonPhrase(), request.getUrl().toString());
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        Log.d(TAG, "doUpdateVisitedHistory" + " >>>Begin<<<");
        // The match result is only logged here. The loading panel is hidden on every history
        // update once the create stage is done.
        boolean interestedUrl = Utils.matchInterestedUrl(url);
        Log.d(TAG, String.format("url:%s, isReload:%b interestedUrl:%b", url, isReload, interestedUrl));

        if(appBrowserActivity.isHasDoOnCreateStage())
            appBrowserActivity.findViewById(R.id.loading_panel).setVisibility(View.GONE);

        Log.d(TAG, "doUpdateVisitedHistory" + " <<<End>>>");
    }

    //遇到 SSL Error 處理：不信任無效憑證，取消載入
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    /**
     * Returning super's result lets WebView fetch every resource itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        request.getRequestHeaders();
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Returns true when the URL was sent outside WebView and false to load it in place. Any prefix
     * other than "http" (which also matches "https") goes to ACTION_VIEW, for example "tel:123".
     * So does any http URL containing "def-browser=open", because the first condition then fails.
     * An http URL with "&data-origbrowser" opens externally and also backs out of the current
     * page. Every other http URL falls through and loads in the WebView.
     */
    private boolean checkShouldOverrideUrlLoadingUrl(String url){
        Log.d(TAG, "checkShouldOverrideUrlLoadingUrl: " + url);

        try {
            // 探取外部App
            if (url.startsWith("http") && !url.contains("def-browser=open")) {
                // 手動重新導向URL >> 跳該程序瀏覽器打開
                if (url.contains("&data-origbrowser")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    appBrowserActivity.startActivity(intent);
                    // After the external browser launches, the activity backs out of the page that
                    // asked for it.
                    appBrowserActivity.onBackPressed();
                    return true;
                }
            } else {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                appBrowserActivity.startActivity(intent);
                return true;
            }

        } catch (Exception e) {
            // An exception such as ActivityNotFoundException when no app handles the scheme shows
            // a toast. It still returns true so WebView does not try to load the URL itself.
            Toast.makeText(appBrowserActivity, "未安装 App", Toast.LENGTH_SHORT).show();
            return true;
        }

        // 執行腳本並暫存回傳值
        appBrowserActivity.getViewHolder().getWebView().evaluateJavascript("javascript:(function(){console.log('123');return '123|asd'})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // evaluateJavascript returns a JSON-encoded value, so a string result arrives
                // wrapped in double quotes, which are stripped here. The callback is asynchronous
                // and may run after this method has already returned false.
                loginInfoTemp = value.replace("\"", "");
                Log.d(TAG, "showSaveLoginInfoDialog do evaluateJavascript onReceiveValue: " + loginInfoTemp);
            }
        });
        Log.d(TAG, "checkShouldOverrideUrlLoadingUrl: 123");

        // 其餘URL >> webview直接開啟
        return false;
    }

    /**
     * Only failing URLs that match the interested-URL test cancel the load timeout. Any other
     * failure leaves the timeout pending.
     */
    private void onReceivedErrorResponse(int errorCode, String description, String failingUrl){
                Log.d(TAG, String.format("onReceivedErrorResponse(%d, %s, %s) ", errorCode, description, failingUrl));
                boolean hasInterestedUrl = Utils.matchInterestedUrl(failingUrl);

                if(hasInterestedUrl){
                    appBrowserActivity.getHandler().removeCallbacks(appBrowserActivity.getLoadUrlTimeoutR());
                }
    }

    /**
     * 檢查回應標頭中的驗證資料
     * @param appUrl
     * @param callBack
     */
    private void checkHeaders(String appUrl, final VolleyCallBack callBack){
        CheckHeaders.check(appBrowserActivity.getCtx(), appUrl, new OnCheckHeaderResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                String responseStr = response.toString();
                Log.d(TAG, "Check Header onResponse: " + responseStr);

                String projectName = appBrowserActivity.getProjectInfo().getProjectName();
                // Projects whose name contains "gpk" in any case, and the three names listed
                // below, pass without the header comparison.
                boolean isGPKProject = projectName.toLowerCase().contains("gpk");

                boolean checkOkFlag = projectName.equals("GBAPPDEV")
                        || projectName.equals("GBROWSERAPK")
                        || projectName.equals("GBROWSERDEV");

                // GPK專案皆不以檢核白名單方式進行
                if(!checkOkFlag && !isGPKProject){
                    String validationValue = Settings.generateValidationData(projectName);
                    Log.d(TAG, "validationData: " + validationValue);
                    // The first five characters of the validation string name the header key and
                    // the rest is the expected value. A 12-character string gives a 5-character
                    // key and a 7-character value. substring(0, 5) throws if the string is shorter
                    // than five characters.
                    String key = validationValue.substring(0, 5);
                    String value = validationValue.substring(5);
                    // optString returns "" when the key is absent, so a missing header fails the
                    // check just like a mismatched one.
                    String headerValue = response.optString(key);
                    if(!headerValue.equals("") && headerValue.equals(value)){
                        Log.d(TAG, "Check Header OK!!!");
                        callBack.success(true);
                    }
                    else {
                        Log.d(TAG, "Check Header Failed!!!");
                        callBack.success(false);
                    }
                } else {
                    callBack.success(true);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Check Header onErrorResponse: " + error.toString());

                if(appBrowserActivity.getViewHolder() != null){
                    // On a network error, a load timeout is scheduled for 120000 ms (two minutes)
                    // and the bundled open page is loaded. The check always reports false, even
                    // when there is no view holder.
                    appBrowserActivity.getHandler().postDelayed(appBrowserActivity.getLoadUrlTimeoutR(), 120000);
                    appBrowserActivity.getViewHolder().loadPage("file:///android_asset/app_openpage.html");
                }

                callBack.success(false);
            }
        });
    }

}
