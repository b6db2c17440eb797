/*
 * Converts text to and from Base64 DES ciphertext with one fixed key. encrypt and decrypt share
 * cipher(), which differs only in mode, so anything encrypt produces decrypts back to the same
 * UTF-8 text.
 */
package com.lorritix.piano.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密，密文为Base64文本
 */
public class EncryptUtil {

    /**
     * DESKeySpec uses only the first 8 bytes of this value's UTF-8 form, and it throws if there
     * are fewer than 8.
     */
    private static final String DES_KEY = "YOUR_DES_KEY";

    public static String encrypt(String text) throws Exception {
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws Exception {
        // Input that is not valid Base64, or is not a whole padded block, makes this throw.
        byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }
}
