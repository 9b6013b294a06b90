/*
 * Pairs an EnCryptor and a DeCryptor that share one Android Keystore alias and the
 * AES/GCM/NoPadding transformation. The constructor builds each in its own try, so one can fail,
 * be logged and stay null while the other is still created. encryptInfo passes text to the
 * encryptor and only logs the Base64 result. decryptInfo hands the encryptor's getEncryption() and
 * getIv() values to the decryptor, so the two objects work as one round trip rather than
 * independently.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AppCryptor {
    private static final String TAG = "AppCryptor";
    /**
     * Both helpers must get the same alias so the decryptor reaches the key entry the encryptor
     * uses.
     */
    private static final String SAMPLE_ALIAS = "[DQVNZ-8D]ALIAS";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private DeCryptor deCryptor;
    private EnCryptor enCryptor;

    public AppCryptor() {

        try {
            enCryptor = new EnCryptor(TRANSFORMATION, ANDROID_KEY_STORE, SAMPLE_ALIAS);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            Log.e(TAG, "AppCryptor() new EnCryptor Result: " + e.getMessage(), e);
        }

        try {
            deCryptor = new DeCryptor(TRANSFORMATION, ANDROID_KEY_STORE, SAMPLE_ALIAS);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            Log.e(TAG, "AppCryptor() new deCryptor Result: " + e.getMessage(), e);
        }
    }

    /**
     * Needs both helpers, because the ciphertext and IV come from the encryptor; returns "" if
     * either is null or if any caught exception is thrown.
     */
    public String decryptInfo() {
        String decryptResult = "";
        if (enCryptor == null || deCryptor == null) return decryptResult;
        try {
            decryptResult = deCryptor.decryptData(enCryptor.getEncryption(), enCryptor.getIv());
            Log.d(TAG, "decryptInfo() decrypt done");

        } catch (UnrecoverableEntryException | NoSuchAlgorithmException | KeyStoreException |NoSuchPaddingException|InvalidKeyException e) {
            Log.e(TAG, "decryptInfo() called with: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return decryptResult;
    }

    /**
     * Needs only the encryptor; the encrypted bytes are logged, not returned. The inner catch
     * handles cipher-setup exceptions, and the outer one handles failures in the final encryption
     * step.
     */
    public void encryptInfo(final String info) {
        if (enCryptor == null) return;

        try {
            try {
                byte[] encryptedInfo = enCryptor.encryptText(info);
                Log.d(TAG, "encryptInfo() encryptedInfo: " + Base64.encodeToString(encryptedInfo, Base64.DEFAULT));
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException e) {
                e.printStackTrace();
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(TAG, "encryptInfo() called with: " + e.getMessage(), e);
        }

    }
}
