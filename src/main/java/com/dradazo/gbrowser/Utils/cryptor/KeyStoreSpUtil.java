/*
 * Wraps one private preferences file holding three strings: the wrapped AES key, its IV and the
 * encrypted login; each getter gives "" when unset.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the RSA-wrapped AES key, its IV and the encrypted saved login.
 */
public class KeyStoreSpUtil {

    private static final String PREFS_NAME = "gbrowser_keystore";
    private static final String IV = "iv";
    private static final String AES_KEY = "aes_key";
    private static final String INPUT = "input";

    private final SharedPreferences preferences;

    public KeyStoreSpUtil(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getIV() {
        // "" rather than null, so callers test isEmpty to see that nothing is stored yet.
        return preferences.getString(IV, "");
    }

    public void setIV(String iv) {
        // apply updates memory at once and writes the file in the background, so a read right
        // after sees the new value.
        preferences.edit().putString(IV, iv).apply();
    }

    public String getAESKey() {
        return preferences.getString(AES_KEY, "");
    }

    public void setAESKey(String aesKey) {
        preferences.edit().putString(AES_KEY, aesKey).apply();
    }

    /**
     * The encrypted saved login, "" when none is saved.
     */
    public String getInput() {
        return preferences.getString(INPUT, "");
    }

    public void setInput(String input) {
        preferences.edit().putString(INPUT, input).apply();
    }
}
