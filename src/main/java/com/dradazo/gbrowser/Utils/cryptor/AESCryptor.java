/*
 * Holds one input string with a text key and IV, and either encrypts the input to Base64 AES-CBC
 * ciphertext with PKCS7 padding or Base64-decodes it and decrypts it without padding. The get
 * wrappers catch every exception and return an empty string, so a failure looks the same as an
 * empty result. Key and IV bytes come straight from their strings, so they must be 16, 24 or 32
 * bytes and 16 bytes long, or cipher init throws.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptor {
    private String inputText;
    private String key;
    private String iv;

    public AESCryptor(String inputText, String key, String iv) throws Exception {
        this.inputText = inputText;
        this.key = key;
        this.iv = iv;
    }

    /**
     * Returns "" when decoding or decryption throws.
     */
    public String getDecryptedText() {
        try {
            return decryptNoPaddingCBC();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getEncryptedText() {
        try {
            return encryptPKCS7PaddingCBC();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * With NoPadding the decoded ciphertext must be a multiple of 16 bytes or doFinal throws, and
     * every decrypted byte, including any padding bytes, ends up in the returned string.
     */
    public String decryptNoPaddingCBC() throws Exception {
        //Base64 解碼
        byte[] encryption = Base64.decode(inputText.getBytes(),Base64.DEFAULT);

        //秘密金鑰
        SecretKey key = new SecretKeySpec(this.key.getBytes(), "AES");
        //加密模式,這裡設定不進行補齊
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        //使用CBC模式，需要一個向量iv
        cipher.init(Cipher.DECRYPT_MODE, key, getIV());
        //開始解密
        byte[] result = cipher.doFinal(encryption);
        return new String(result);
    }

    /**
     * Example: a 5-byte UTF-8 text pads to one 16-byte block, which DEFAULT Base64 turns into 24
     * characters plus a trailing newline.
     */
    public String encryptPKCS7PaddingCBC() throws Exception {
        SecretKey key = new SecretKeySpec(this.key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, getIV());

        byte[] encryption = cipher.doFinal(inputText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encryption, Base64.DEFAULT);
    }

    /**
     * UTF-8 is always available on Android, so the null branch is not expected to run.
     */
    public AlgorithmParameterSpec getIV() {
        try {
            return  new IvParameterSpec(iv.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
