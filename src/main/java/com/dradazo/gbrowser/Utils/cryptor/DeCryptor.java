/*
 * Reverses EnCryptor: loads the key store named by the provider, looks up the AES key under the
 * alias and opens GCM ciphertext with the IV saved at encryption, giving back the UTF-8 text.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts with the AES key that EnCryptor made in the key store under the same alias.
 */
public class DeCryptor {

    /**
     * Must equal the tag length the encrypting cipher appended, or doFinal fails.
     */
    private static final int GCM_TAG_BITS = 128;

    private final String transformation;
    private final String alias;
    private final KeyStore keyStore;

    public DeCryptor(String transformation, String keyStoreProvider, String alias)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        this.transformation = transformation;
        this.alias = alias;
        keyStore = KeyStore.getInstance(keyStoreProvider);
        // A KeyStore must be loaded before getEntry works; null means no file or password, as a
        // provider-backed store needs.
        keyStore.load(null);
    }

    public String decryptData(byte[] encryption, byte[] iv)
            throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException {
        // With no entry under the alias this is null and the next line throws
        // NullPointerException.
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, entry.getSecretKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        // GCM checks the tag here: a changed ciphertext or IV, or another key, throws
        // AEADBadTagException, a BadPaddingException.
        return new String(cipher.doFinal(encryption), StandardCharsets.UTF_8);
    }
}
