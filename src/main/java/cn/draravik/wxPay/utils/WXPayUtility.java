/*
 * Provides static helpers for calling the WeChat Pay v3 API: URL encoding of single values and
 * parameter maps, building the signed Authorization header with a merchant RSA key, reading an
 * OkHttp response body, and an exception carrying the status, request id and body of a failed
 * call.
 */
package cn.draravik.wxPay.utils;

import com.wechat.pay.java.core.util.NonceUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * WeChat Pay v3 request helpers.
 */
public class WXPayUtility {

    /**
     * URLEncoder form-encodes in UTF-8, so a space becomes "+" rather than "%20".
     */
    public static String urlEncode(String content) {
        return URLEncoder.encode(content, StandardCharsets.UTF_8);
    }

    /**
     * k1=v1&k2=v2 with the values URL-encoded.
     */
    public static String urlEncode(Map<String, Object> params) {
        // Pairs follow the map's own iteration order, keys are not encoded, and a null value
        // becomes the text "null"; {a="1 2"} gives "a=1+2".
        return params.entrySet().stream()
                .map(e -> e.getKey() + "=" + urlEncode(String.valueOf(e.getValue())))
                .collect(Collectors.joining("&"));
    }

    /**
     * The full Authorization header value, scheme included. uri is path plus query; a null body signs as empty.
     */
    public static String buildAuthorization(String mchid, String certSerialNo, PrivateKey privateKey,
                                            String method, String uri, String body) {
        // The 32-character nonce and the seconds timestamp go both into the signed text and,
        // unchanged, into the header.
        String nonce = NonceUtil.createNonce(32);
        long timestamp = Instant.now().getEpochSecond();
        // The signed text is five lines, each ending in a newline, body included; a GET with no
        // body ends "nonce\n\n".
        String message = method + "\n" + uri + "\n" + timestamp + "\n" + nonce + "\n" + (body == null ? "" : body) + "\n";
        String signature;
        try {
            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initSign(privateKey);
            sign.update(message.getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(sign.sign());
        } catch (GeneralSecurityException e) {
            // Signing errors, such as an unusable key, become an unchecked IllegalStateException.
            throw new IllegalStateException("WeChat Pay sign failed", e);
        }
        return "WECHATPAY2-SHA256-RSA2048 mchid=\"" + mchid + "\","
                + "nonce_str=\"" + nonce + "\","
                + "timestamp=\"" + timestamp + "\","
                + "serial_no=\"" + certSerialNo + "\","
                + "signature=\"" + signature + "\"";
    }

    /**
     * The response body as a string, empty when there is none.
     */
    public static String extractBody(Response response) {
        ResponseBody body = response.body();
        if (body == null) {
            return "";
        }
        try {
            // string() reads the body to its end and closes it, so it can be read only once per
            // response.
            return body.string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * This is unchecked, so it passes up through callers without being declared.
     */
    public static class ApiException extends RuntimeException {

        public ApiException(int statusCode, String body, Headers headers) {
            // If the Request-ID header is absent, headers.get returns null and the message shows
            // "null".
            super("WeChat Pay API error: status " + statusCode + ", Request-ID " + headers.get("Request-ID") + ", body " + body);
        }
    }
}
