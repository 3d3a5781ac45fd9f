/*
 * Wraps one RSA cipher with OAEP (SHA-1, MGF1) padding and a key pair read from streams. The
 * public key comes from X.509 bytes and serves encryptText; the private key comes from PKCS#8
 * bytes and serves decryptText. Ciphertext travels as single-line Base64. Both methods
 * re-initialise the shared cipher before use, so the mode left by the previous call never matters.
 */
package com.elnezo.cuebiqsdk.model.helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Used to encrypt and decrypt text!
 */
public class AsymmetricCryptography {
    private Cipher cipher;
    private PrivateKey privateKey;
    private PublicKey publicKey;

    public AsymmetricCryptography(InputStream publicKeyInputStream, InputStream privateKeyInputStream) {
        try {
            // Every exception here is swallowed, so a bad key leaves cipher, publicKey or
            // privateKey null: later decryption returns its input, encryption returns null.
            this.cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
            initPublic(publicKeyInputStream);
            initPrivate(privateKeyInputStream);
        } catch (Exception e) {
        }
    }

    /**
     * A null stream leaves privateKey null, so decryptText then fails and hands back its input.
     * The whole stream is read in 8 KB chunks before parsing, because the key spec needs the
     * complete encoding.
     */
    private void initPrivate(InputStream private_key) {
        if (private_key == null)
            return;
        try {
            byte[] buffer = new byte[8192];
            int cnt;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((cnt = private_key.read(buffer)) != -1)
                baos.write(buffer, 0, cnt);
            byte[] keyB = baos.toByteArray();
            private_key.close();
            // Generate the private key.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyB);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            this.privateKey = keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike initPrivate there is no null check here: a null stream throws inside the try and is
     * silently caught, leaving publicKey null, while the constructor still goes on to initPrivate.
     */
    private void initPublic(InputStream public_key) {
        try {
            byte[] buffer = new byte[8192];
            int cnt;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((cnt = public_key.read(buffer)) != -1)
                baos.write(buffer, 0, cnt);
            byte[] keyB = baos.toByteArray();
            public_key.close();
            // Generate the public key.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyB);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            this.publicKey = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
        }
    }

    public String decryptText(String text) {
        if (text == null)
            return null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] bytes = android.util.Base64.decode(text.getBytes(), android.util.Base64.NO_WRAP);
            return new String(cipher.doFinal(bytes), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns the input unchanged, for example text that is not Base64 or was
            // never encrypted, so plain values stored earlier still read back as they are.
            return text;
        }
    }

    public String encryptText(String text) {
        if (text == null)
            return null;
        try {
            // OAEP with SHA-1 limits the plain text to the key length in bytes minus 42, e.g. 214
            // UTF-8 bytes for a 2048-bit key; longer text makes doFinal throw, and the method
            // returns null.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return android.util.Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            // On failure no plain text is passed off as ciphertext, for example when the public
            // key failed to load.
            return null;
        }
    }
}
