/*
 * Tests the JavaScript bridge the app registers as AndroidInterface: saving a login after a
 * confirm dialog, filling it into the portal's pages, forgetting it through the clear-user button,
 * sharing a link, and the cryptor round trip. Each test waits until the web view has a URL, then
 * calls the bridge object directly. Saved logins are read back through the activity's keystore
 * helpers and compared as decrypted text.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.dradazo.gbrowser.Utils.cryptor.AppCryptor;
import com.dradazo.gbrowser.Utils.webview.WebAppInterface;
import com.dradazo.gbrowser.activities.GbrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LoginBridgeTest {

    private StubServers stubs;
    private GbrowserActivity activity;
    private WebView webView;
    private WebAppInterface page;

    @Before
    public void setUp() throws Exception {
        AppStart.prepareHost();
        stubs = new StubServers().start();
        activity = AppStart.launch().get();
        webView = activity.getViewHolder().getWebView();
        AppStart.runUntil(() -> AppStart.loadedUrl(webView) != null, 30000);
        // Fetched from the shadow under the name the app registered it with.
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    @After
    public void tearDown() {
        stubs.close();
    }

    private String savedLogin() {
        // The tests expect the decrypted value to be the account and the password joined by one
        // space.
        return activity.getKeyStoreUtil().decrypt(activity.getKeyStoreSpUtil().getInput());
    }

    private void saveConfirmed(String json) {
        page.saveAccount(json);
        // Confirms in the newest dialog, which must be the save prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.save_user_login_info_confirm_bt).performClick();
    }

    @Test
    public void newLoginIsSavedEncryptedOnConfirmAndNotOfferedAgain() {
        saveConfirmed("{\"account\":\"alice\",\"password\":\"s3cret\"}");
        // The stored form must not contain the account as plain text.
        assertFalse(activity.getKeyStoreSpUtil().getInput().contains("alice"));
        assertEquals("alice s3cret", savedLogin());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Saving the same login again must not open another dialog.
        page.saveAccount("{\"account\":\"alice\",\"password\":\"s3cret\"}");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // saved again after being forgotten: a fresh nonce gives other bytes
        String first = activity.getKeyStoreSpUtil().getInput();
        // An empty stored value counts as nothing saved, so the same login is offered again.
        activity.getKeyStoreSpUtil().setInput("");
        saveConfirmed("{\"account\":\"alice\",\"password\":\"s3cret\"}");
        assertNotEquals(first, activity.getKeyStoreSpUtil().getInput());
        assertEquals("alice s3cret", savedLogin());
    }

    @Test
    public void cancelledOrEmptyLoginIsNotSaved() {
        page.saveAccount("{\"account\":\"alice\",\"password\":\"s3cret\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.save_user_login_info_cancel_bt).performClick();
        // Cancel leaves the stored value empty.
        assertEquals("", activity.getKeyStoreSpUtil().getInput());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A login with a blank account or a blank password is not offered for saving.
        page.saveAccount("{\"account\":\"\",\"password\":\"s3cret\"}");
        page.saveAccount("{\"account\":\"alice\",\"password\":\"\"}");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void getAccountFillsOnlyThePortalsPageWithTheSavedLogin() throws Exception {
        // Nothing has been saved yet, so nothing may be filled in.
        page.getAccount(true);
        // Lets work posted to the main thread run before the script check.
        AppStart.runUntil(() -> true, 0);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        saveConfirmed("{\"account\":\"alice\",\"password\":\"s3cret\"}");
        // A saved login is still withheld from a page outside the portal.
        webView.loadUrl("https://elsewhere.example/login");
        page.getAccount(true);
        AppStart.runUntil(() -> true, 0);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        webView.loadUrl(StubServers.PORTAL_URL + "/login");
        page.getAccount(true);
        AppStart.runUntil(() -> true, 0);
        // On a portal page the bridge evaluates setAccount with both values as quoted JavaScript
        // strings.
        assertEquals("setAccount(\"alice\",\"s3cret\")", shadowOf(webView).getLastEvaluatedJavascript().trim());
    }

    @Test
    public void loginThatNoLongerDecryptsIsNotFilledAndIsOfferedAgain() throws Exception {
        // A stored value that is not a valid encrypted login.
        activity.getKeyStoreSpUtil().setInput("bm90IGEgbG9naW4=");
        page.getAccount(true);
        AppStart.runUntil(() -> true, 0);
        // Decryption fails, so nothing is filled in.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        int dialogs = ShadowDialog.getShownDialogs().size();
        page.saveAccount("{\"account\":\"alice\",\"password\":\"s3cret\"}");
        // The save prompt then appears again for a new login.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void clearUserButtonForgetsTheSavedLoginOnlyOnConfirm() {
        saveConfirmed("{\"account\":\"alice\",\"password\":\"s3cret\"}");
        activity.findViewById(R.id.moveable_fab).performClick();
        activity.findViewById(R.id.fab_clear_user).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel keeps the login as it was.
        dialog.findViewById(R.id.delete_user_login_info_cancel_bt).performClick();
        assertEquals("alice s3cret", savedLogin());
        activity.findViewById(R.id.moveable_fab).performClick();
        activity.findViewById(R.id.fab_clear_user).performClick();
        // Confirm empties the stored value.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_user_login_info_confirm_bt).performClick();
        assertEquals("", activity.getKeyStoreSpUtil().getInput());
    }

    @Test
    public void shareIntentOpensTheChooserAndPaginationIsDisabled() {
        page.shareIntent("http://localhost:18082/game/1");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text is the shared URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost:18082/game/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(page.disablePagination());
    }

    @Test
    public void appCryptorGivesBackWhatItEncrypted() {
        AppCryptor cryptor = new AppCryptor();
        // The cryptor keeps the encrypted value itself, so decryptInfo takes no argument.
        cryptor.encryptInfo("alice s3cret");
        assertEquals("alice s3cret", cryptor.decryptInfo());
    }
}
