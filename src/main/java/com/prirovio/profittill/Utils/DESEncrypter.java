package com.prirovio.profittill.Utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Decrypts the keys of message/email links: DES, with a key made from the pass phrase, over URL-safe
 * Base64 text.
 */
public class DESEncrypter {
    private final String passPhrase;

    public DESEncrypter(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    /** Returns null where the text can't be decrypted. */
    public String decrypt(String str) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(passPhrase.getBytes("UTF-8"))));
            return new String(cipher.doFinal(Base64.decode(str, Base64.URL_SAFE)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
