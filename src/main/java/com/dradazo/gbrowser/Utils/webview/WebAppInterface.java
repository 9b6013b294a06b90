/*
 * Exposes methods to page JavaScript for saving and refilling a login, sharing, and a pagination
 * flag. saveAccount compares the page's account and password with the pair kept encrypted through
 * the activity's keystore helpers, and offers to save it when it is new. getAccount decrypts the
 * stored pair and, on the UI thread, calls the page's setAccount only when the page's scheme, host
 * and port match the portal address. Both store the pair as one string: the account, one space,
 * then the password.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.google.gson.Gson;
import com.dradazo.gbrowser.GbrowserApplication;
import com.dradazo.gbrowser.activities.GbrowserActivity;

import org.json.JSONObject;

public class WebAppInterface {
    private GbrowserActivity appBrowserActivity;

    public WebAppInterface(GbrowserActivity activity) {
        this.appBrowserActivity = activity;
    }

    /**
     * Expects JSON with account and password fields, and returns silently if parsing yields null
     * or either field is missing or empty. The save dialog appears only when nothing is stored yet
     * or the stored pair differs.
     */
    @JavascriptInterface
    public void saveAccount(String storage) {
        System.out.println("Received AccountObject");

        Gson gson = new Gson();
        AccountObject accountObject = gson.fromJson(storage, AccountObject.class);
        if (accountObject == null || accountObject.account == null || accountObject.password == null) return;
        System.out.println(accountObject.account);

        if (accountObject.account.length() != 0 && accountObject.password.length() != 0) {
            String accountAndPassword = accountObject.account + " " + accountObject.password;
            String encryptLoginInfoData = appBrowserActivity.getKeyStoreSpUtil().getInput();
            String decryptLoginInfo = appBrowserActivity.getKeyStoreUtil().decrypt(encryptLoginInfoData);
            Log.d(GbrowserApplication.TAG, "onPageFinished do evaluateJavascript");
            if (encryptLoginInfoData.isEmpty() || !decryptLoginInfo.equals(accountAndPassword)) {

                appBrowserActivity.getViewHolder().showSaveLoginInfoDialog(accountAndPassword);
            }
        }
    }

    @JavascriptInterface
    public void shareIntent(String coverUrl) {
        appBrowserActivity.shareIntent(coverUrl);
    }

    @JavascriptInterface
    public boolean disablePagination() {
        Log.d("1111", "1111");
        // 当 JavaScript 调用此方法时，返回 true
        return true;
    }

    /**
     * Splits on the first space only, so the password keeps any spaces, while an account with a
     * space in it would be split wrongly.
     */
    @JavascriptInterface
    public void getAccount(boolean getAccountAndPassword) {

        String encryptLoginInfoData = appBrowserActivity.getKeyStoreSpUtil().getInput();
        Log.d(GbrowserApplication.TAG, "onPageFinished encryptLoginInfoData: " + encryptLoginInfoData);
        if (!encryptLoginInfoData.isEmpty()) {

            String decryptLoginInfo = appBrowserActivity.getKeyStoreUtil().decrypt(encryptLoginInfoData);
            Log.d(GbrowserApplication.TAG, "onPageFinished do evaluateJavascript");

            String[] loginInfoSplit = decryptLoginInfo.split(" ", 2);
            if (loginInfoSplit.length != 2) return;

            // Bridge methods are not called on the UI thread, so the WebView is read and driven
            // from a Runnable posted there.
            appBrowserActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a page of the portal that the domain search found gets the saved login
                    Uri page = Uri.parse(String.valueOf(appBrowserActivity.getViewHolder().getWebView().getUrl()));
                    Uri portal = Uri.parse(appBrowserActivity.getWebpage());
                    if (portal.getHost() == null || !portal.getHost().equalsIgnoreCase(page.getHost())
                            || !portal.getScheme().equalsIgnoreCase(page.getScheme()) || portal.getPort() != page.getPort()) return;
                    // JSONObject.quote escapes both values, so each one stays a single string
                    // literal in the script.
                    appBrowserActivity.getViewHolder().getWebView().evaluateJavascript(
                            "                setAccount(" + JSONObject.quote(loginInfoSplit[0]) + "," + JSONObject.quote(loginInfoSplit[1]) + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                }
                            });
                }
            });

        }

    }
}
