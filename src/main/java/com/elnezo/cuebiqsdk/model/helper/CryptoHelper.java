/*
 * A thin front to AsymmetricCryptography: without a crypto instance, encrypt and decrypt return
 * the text unchanged.
 */
package com.elnezo.cuebiqsdk.model.helper;

public class CryptoHelper {
    private AsymmetricCryptography crypto;

    public CryptoHelper(AsymmetricCryptography crypto) {
        this.crypto = crypto;
    }

    public String decrypt(String text) {
        return (crypto == null) ? text : crypto.decryptText(text);
    }

    public String encrypt(String text) {
        return (crypto == null) ? text : crypto.encryptText(text);
    }

    /**
     * True only for exactly this literal; null gives false.
     */
    public boolean needEncryption(String text) {
        return text != null && text.equals("aPeelIQ");
    }

}
