/*
 * Decrypts WeChat Pay v3 callback resources with AES-GCM, using the key given once to the
 * constructor, plus the nonce, associated data and Base64 ciphertext taken from each callback.
 */
package cn.draravik.wxPay.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts WeChat Pay v3 callback resources (AEAD_AES_256_GCM with the APIv3 key).
 */
public class AesUtil {

    private final byte[] aesKey;

    public AesUtil(byte[] apiV3Key) {
        // AES-256 needs a 32-byte key; the array is kept as given and used on each call.
        this.aesKey = apiV3Key;
    }

    public String decryptToString(byte[] associatedData, byte[] nonce, String ciphertext)
            throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
        // The associated data must match what was sent, byte for byte, or doFinal fails the tag
        // check with AEADBadTagException.
        cipher.updateAAD(associatedData);
        // The decoded ciphertext ends with the 16-byte GCM tag, which doFinal checks and strips.
        return new String(cipher.doFinal(Base64.getDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
    }
}
