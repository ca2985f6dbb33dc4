/*
 * Encrypts and decrypts strings with AES-GCM under one key bound from configuration into a static
 * field, so the static methods work only after Spring has created the bean. Each ciphertext
 * carries its own random IV at the front, and decrypt reads that IV back.
 */
package cn.draravik.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * AES-GCM with the key in h5.aes-key; output is Base64(iv + ciphertext), safe in an HTTP header.
 */
@Component
public class AESUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The field is static so the static methods can use it, yet Spring fills it through the
     * instance setter below; before that it is null and init throws.
     */
    private static SecretKeySpec key;

    @Value("${h5.aes-key}")
    public void setAesKey(String aesKey) {
        // The UTF-8 bytes of the setting become the raw key, so they must number 16, 24 or 32, or
        // Cipher.init rejects the key.
        key = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public static String encrypt(String plain) throws GeneralSecurityException {
        // A fresh 12-byte IV per call means the same plaintext encrypts differently each time;
        // decrypt relies on this exact length at the front.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout is IV then ciphertext with its 16-byte tag; a 5-byte plaintext gives 12 + 5 + 16
        // = 33 bytes, which is 44 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public static String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        // doFinal checks the tag, so altered data or the wrong key throws AEADBadTagException
        // instead of returning garbled text.
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
