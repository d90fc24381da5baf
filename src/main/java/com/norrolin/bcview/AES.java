/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, under one key and IV. Each
 * call builds a fresh Cipher, so an instance keeps no cipher state between calls, and equal text
 * always gives equal Base64 output.
 */
package com.norrolin.bcview;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC with a given key and iv; encrypted text is Base64. */
public class AES {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AES(String key, byte[] iv) {
        // The key is the string's UTF-8 bytes, so it must come to 16, 24 or 32 bytes, or cipher()
        // fails at init.
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        this.iv = new IvParameterSpec(iv);
    }

    public AES(String key, String iv) {
        this(key, Base64.decode(iv, Base64.DEFAULT));
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }

    public String encrypt(String text) throws Exception {
        // Padding rounds up to the next 16-byte block: a 10-byte text becomes 16 bytes, which is
        // 24 Base64 characters.
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String decrypt(String text) throws Exception {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
