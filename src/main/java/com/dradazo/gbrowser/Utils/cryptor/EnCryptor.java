/*
 * Generates an AES key in the named key store provider at construction, then encrypts text with
 * it; after each encryptText call the caller reads the IV and the ciphertext, both of which
 * DeCryptor needs to decrypt.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Encrypts with an AES key that it makes in the key store under the alias; the key never leaves
 * the key store, and the cipher picks the IV.
 */
public class EnCryptor {

    private final String transformation;
    private final SecretKey secretKey;
    /**
     * Both hold only the last encryptText result and are null before the first call.
     */
    private byte[] encryption;
    private byte[] iv;

    /** Declares the failures that AppCryptor handles when it makes one. */
    public EnCryptor(String transformation, String keyStoreProvider, String alias)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        this.transformation = transformation;
        // Each construction generates a new key under the alias.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStoreProvider);
        // The key is limited to GCM with no padding, so a transformation with another mode or
        // padding fails at cipher init.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        secretKey = keyGenerator.generateKey();
    }

    public byte[] encryptText(String text)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // Read after init, because each init makes a new IV; it must be stored beside the
        // ciphertext.
        iv = cipher.getIV();
        // The output is the text's UTF-8 bytes plus the GCM tag, so with a 128-bit tag "hello" (5
        // bytes) gives 21 bytes.
        encryption = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return encryption;
    }

    public byte[] getEncryption() {
        return encryption;
    }

    public byte[] getIv() {
        return iv;
    }
}
