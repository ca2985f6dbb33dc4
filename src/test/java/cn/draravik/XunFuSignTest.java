/*
 * Tests XunFu request signing directly on the utility classes. XunFuUtil.sign is compared with
 * SignRequestUtil.sign and with a Base64 SHA-256 of timestamp + secret + JSON body computed here.
 * SignRequestUtil.verifySign is given mocked responses whose headers come from response. message
 * returns the text of the exception verifySign throws, so each refusal is told apart by its
 * message.
 */
package cn.draravik;

import cn.draravik.xunfupay.util.SignRequestUtil;
import cn.draravik.xunfupay.util.XunFuUtil;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** J60 XunFu request signing: library code, tested directly without Spring. */
class XunFuSignTest {

    private static CloseableHttpResponse response(String timestamp, String type, String sign) {
        CloseableHttpResponse r = mock(CloseableHttpResponse.class);
        // A null timestamp leaves the X-Timestamp header out, while X-Sign-Type and X-Sign are
        // always present.
        when(r.getFirstHeader("X-Timestamp")).thenReturn(timestamp == null ? null : new BasicHeader("X-Timestamp", timestamp));
        when(r.getFirstHeader("X-Sign-Type")).thenReturn(new BasicHeader("X-Sign-Type", type));
        when(r.getFirstHeader("X-Sign")).thenReturn(new BasicHeader("X-Sign", sign));
        return r;
    }

    private static String message(String secret, String body, CloseableHttpResponse r) {
        return assertThrows(RuntimeException.class, () -> SignRequestUtil.verifySign(secret, body, r)).getMessage();
    }

    @Test
    void j60_signedRequestVerifiesTamperedDoesNot() throws Exception {
        String secret = "app-secret-5";
        // LinkedHashMap keeps orderNo ahead of amount, so the JSON text, and therefore the
        // signature, is fixed.
        Map<String, Object> body = new LinkedHashMap<>(Map.of("orderNo", "H5-0001"));
        body.put("amount", 100);
        String json = SignRequestUtil.GSON.toJson(body);

        // XunFuUtil signs "timestamp + secret + body" with the current second, as SignRequestUtil does
        String before = LocalDateTime.now().format(SignRequestUtil.TIMESTAMP_FORMATTER);
        String sign = XunFuUtil.sign(secret, body), listSign = XunFuUtil.sign(secret, List.of("a", "b"));
        // The second may roll over between taking before and signing. If sign does not match
        // before, the later second is taken as the one XunFuUtil used.
        String ts = sign.equals(SignRequestUtil.sign("SHA-256", before, secret, json)) ? before : LocalDateTime.now().format(SignRequestUtil.TIMESTAMP_FORMATTER);
        assertEquals(SignRequestUtil.sign("SHA-256", ts, secret, json), sign);
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((ts + secret + json).getBytes(StandardCharsets.UTF_8))), sign);
        assertEquals(SignRequestUtil.sign("SHA-256", ts, secret, "[\"a\",\"b\"]"), listSign);
        // the request headers carry the signed timestamp, also when the next second has begun
        String late = XunFuUtil.sign(secret, body);
        // Sleeps until just past the next whole second: at 300 ms into a second it sleeps 705 ms
        // and wakes 5 ms into the next one, so the headers are built in a later second than late
        // was signed.
        Thread.sleep(1005 - System.currentTimeMillis() % 1000);
        // X-Timestamp must be the second late was signed in, not the current one, or the signature
        // would not match it.
        assertEquals(SignRequestUtil.sign("SHA-256", XunFuUtil.createCommonReqHeader("app-5", late).get("X-Timestamp"), secret, json), late);

        // the signed message verifies; a changed body, sign, secret or timestamp does not; missing headers are refused
        assertDoesNotThrow(() -> SignRequestUtil.verifySign(secret, json, response(ts, "SHA-256", sign)));
        assertEquals("响应验签未通过", message(secret, json.replace("100", "101"), response(ts, "SHA-256", sign)));
        // Dropping the first character and appending A keeps the length but changes the signature.
        assertEquals("响应验签未通过", message(secret, json, response(ts, "SHA-256", sign.substring(1) + "A")));
        assertEquals("响应验签未通过", message("other-secret", json, response(ts, "SHA-256", sign)));
        // Any other timestamp changes the signed text, so the same sign fails.
        assertEquals("响应验签未通过", message(secret, json, response("2000-01-01 00:00:00", "SHA-256", sign)));
        assertEquals("响应中缺乏必要的响应头，无法验签", message(secret, json, response(null, "SHA-256", sign)));
    }
}
