/*
 * Encrypts and decrypts strings with AES-GCM under a random 128-bit key that KeyStoreSpUtil stores
 * wrapped by an RSA key pair kept in the Android Keystore. The constructor creates the RSA pair,
 * the AES key and an IV when the keystore alias or the stored key is missing. Each encrypt call
 * unwraps the AES key with the RSA private key, writes a new 12-byte IV to KeyStoreSpUtil and
 * returns Base64 ciphertext. decrypt uses whatever IV is stored at that moment, so it only
 * succeeds for the output of the most recent encrypt. Both public methods return "" on any
 * failure.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreUtil {

    private static final String TAG = "KeyStoreUtil";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    /**
     * Removing the hyphen makes this alias differ from the one in AppCryptor, so the two classes
     * use separate keystore entries.
     */
    private static final String KEYSTORE_ALIAS =  "[DQVNZ-8D]".replace("-", "")+ "ALIAS";
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private KeyStore keyStore;
    private KeyStoreSpUtil keyStoreSpUtil;

    public KeyStoreUtil(Context context, KeyStoreSpUtil keyStoreSpUtil) {
        try {
            this.keyStoreSpUtil = keyStoreSpUtil;
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            // The wrapped AES key and the RSA pair are useless without each other, so either one
            // missing regenerates both, and data encrypted under the old key can no longer be
            // decrypted.
            if (!keyStore.containsAlias(KEYSTORE_ALIAS) || keyStoreSpUtil.getAESKey().isEmpty()) {
                // The IV is cleared first, so a failure during generation does not leave the old
                // key's IV in place.
                keyStoreSpUtil.setIV("");
                genKeyStoreKey(context);
                genAESKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void genKeyStoreKey(Context context) throws Exception {
        // KeyGenParameterSpec exists only from API 23 (M), and older devices need
        // KeyPairGeneratorSpec.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generateRSAKey_AboveApi23();
        } else {
            generateRSAKey_BelowApi23(context);
        }
    }

    private void generateRSAKey_AboveApi23() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        // The keystore allows only the paddings listed here, so PKCS1 must match RSA_MODE or
        // cipher init is rejected.
        keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());
        keyPairGenerator.generateKeyPair();
    }

    private void generateRSAKey_BelowApi23(Context context) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // Before API 23 the keystore needs a self-signed certificate with a subject, serial and
        // validity window; this one is valid for 30 years from creation.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEYSTORE_ALIAS)
                .setSubject(new X500Principal("CN=" + KEYSTORE_ALIAS))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER);
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    public String encrypt(String clearText) {
        try {
            return encryptAES(clearText);
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
        return "";
    }

    public String decrypt(String cipherText) {
        try {
            return decryptAES(cipherText);
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * Wraps data with the public key from the alias's certificate; PKCS1 adds at least 11 bytes,
     * and the 16-byte AES key fits easily.
     */
    private String encryptRSA(byte[] text) throws Exception {
        PublicKey publicKey = keyStore.getCertificate(KEYSTORE_ALIAS).getPublicKey();
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypt = cipher.doFinal(text);
        return Base64.encodeToString(encrypt, Base64.DEFAULT);
    }

    /**
     * The Android Keystore takes no password, so null is passed.
     */
    private byte[] decryptRSA(String encryption) throws Exception {
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(Base64.decode(encryption, Base64.DEFAULT));
    }

    /**
     * 16 random bytes give AES-128, and generateSeed(12) gives a 12-byte GCM IV, which encodes to
     * 16 Base64 characters plus a newline.
     */
    private void genAESKey() throws Exception {
        byte[] aeskey = new byte[16]; //16byte = 128bit
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(aeskey);

        String base64IV = Base64.encodeToString(secureRandom.generateSeed(12), Base64.DEFAULT);

        keyStoreSpUtil.setIV(base64IV);
        keyStoreSpUtil.setAESKey(encryptRSA(aeskey));
    }


    private String encryptAES(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // A fresh IV for each encryption: GCM must never use one twice with the same key
        keyStoreSpUtil.setIV(Base64.encodeToString(new SecureRandom().generateSeed(12), Base64.DEFAULT));
        cipher.init(Cipher.ENCRYPT_MODE, getAESKey(), new IvParameterSpec(getIV()));
        // GCM appends a 16-byte tag, so a 5-byte text becomes 21 bytes, which is 28 Base64
        // characters.
        byte[] encryption = cipher.doFinal(text.getBytes());
        return Base64.encodeToString(encryption, Base64.DEFAULT);
    }


    private String decryptAES(String encryption) throws Exception {
        byte[] encryptionByte = Base64.decode(encryption.getBytes(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // If the stored IV has been replaced since this text was encrypted, the GCM tag check
        // fails, doFinal throws and decrypt returns "".
        cipher.init(Cipher.DECRYPT_MODE, getAESKey(), new IvParameterSpec(getIV()));
        byte[] result = cipher.doFinal(encryptionByte);
        return new String(result);
    }

    private byte[] getIV() {
        return Base64.decode(keyStoreSpUtil.getIV(), Base64.DEFAULT);
    }

    /**
     * The AES key is unwrapped with an RSA private-key operation on every encrypt and decrypt
     * call, not cached.
     */
    private SecretKeySpec getAESKey() throws Exception {
        byte[] decodeAESKey = decryptRSA(keyStoreSpUtil.getAESKey());
        return new SecretKeySpec(decodeAESKey, "AES");
    }


}
