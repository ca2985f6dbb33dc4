package cn.draravik.huifupay.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HuiFu request signing: SHA256withRSA over the compact JSON with keys in ASCII order; checks of HuiFu's notices.
 */
public class HuifuSignUtil {

    /**
     * Sign data with its keys sorted (nested objects too).
     */
    public static String sign(JSONObject data, String privateKey) {
        return sign(JSON.toJSONString(sorted(data)), privateKey);
    }

    /**
     * Sign the string as given; privateKey is a Base64 PKCS#8 RSA key. Returns the Base64 signature.
     */
    public static String sign(String data, String privateKey) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HuiFu sign failed", e);
        }
    }

    /**
     * Checks a HuiFu notice, the form text URL-decoded with resp_data last: its sign is the Base64 SHA256withRSA
     * signature over resp_data as received; publicKey is HuiFu's Base64 X.509 RSA public key.
     */
    public static boolean verifyNotice(String decodedBody, String publicKey) {
        String[] parts = decodedBody.split("&resp_data=");
        String sign = null;
        for (String field : parts[0].split("&")) {
            if (field.startsWith("sign=")) {
                sign = field.substring(5);
            }
        }
        if (parts.length < 2 || sign == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(parts[1].getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static Object sorted(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), sorted(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(sorted(v)));
            return list;
        }
        return value;
    }
}
