package cn.draravik.utils;

import cn.hutool.jwt.JWT;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Login token: a JWT carrying the phone number, signed (HS256) with jk.secret-key.
 */
@Component
public class JwtUtil {

    private static byte[] key;

    @Value("${jk.secret-key}")
    public void setSecretKey(String secretKey) {
        key = secretKey.getBytes(StandardCharsets.UTF_8);
    }

    public static String generateToken(String phone) {
        return JWT.create().setPayload("phone", phone).setKey(key).sign();
    }

    /**
     * The phone number in the token, or null when the token is malformed or its signature is wrong.
     */
    public static String parsePlaintext(String token) {
        try {
            JWT jwt = JWT.of(token).setKey(key);
            return jwt.verify() ? (String) jwt.getPayload("phone") : null;
        } catch (Exception e) {
            return null;
        }
    }
}
