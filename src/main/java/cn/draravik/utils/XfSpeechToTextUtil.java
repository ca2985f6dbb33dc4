/*
 * Runs iFlytek long-audio transcription in two steps over a shared HTTP/1.1 client. xfSpeechToText
 * uploads the raw file bytes, and getResult polls with the returned order id until it is finished
 * or out of attempts. Each request signs the appid and a seconds timestamp with signa, and the
 * base host is a static field set by Spring, so both methods need the bean created first.
 */
package cn.draravik.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * iFlytek long-audio transcription (LFASR v2): upload, then poll for the result.
 */
@Component
public class XfSpeechToTextUtil {

    private static final Logger log = LoggerFactory.getLogger(XfSpeechToTextUtil.class);

    /**
     * This one client is shared by every upload and poll and pinned to HTTP/1.1.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * This is null until Spring calls setHost; requests are built by plain string concatenation
     * onto it.
     */
    private static String host;

    @Value("${xf.long-sound.host}")
    public void setHost(String value) {
        host = value;
    }

    /**
     * Uploads the audio; answers the response JSON, whose content.orderId names the order.
     */
    public static String xfSpeechToText(MultipartFile file, String appid, String secretKey)
            throws SignatureException, InterruptedException, IOException {
        byte[] bytes = file.getBytes();
        // The timestamp is in whole seconds, and the same value is both signed and sent as ts, so
        // the two agree.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        // The signature and file name are URL-encoded; the other values are digits or the appid as
        // given, and the duration is always sent as 200.
        String url = host + "/v2/api/upload?appId=" + appid
                + "&signa=" + encode(signa(appid, ts, secretKey))
                + "&ts=" + ts
                + "&fileName=" + encode(file.getOriginalFilename())
                + "&fileSize=" + bytes.length
                + "&duration=200";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes))
                .build();
        // send blocks until the reply arrives, and the body is returned whatever the HTTP status.
        String body = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        log.info("讯飞转写上传结果：{}", body);
        return body;
    }

    /**
     * Polls until the order is done (status 4) or failed (-1); answers the last response JSON.
     */
    public static String getResult(String orderId, String appid, String secretKey)
            throws SignatureException, InterruptedException, IOException {
        String body = null;
        // At most 60 polls with one-second pauses, about a minute; if the order is still running
        // after that, the last in-progress body is returned.
        for (int i = 0; i < 60; i++) {
            // A new timestamp and signature are made on every poll, not once per call.
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            String url = host + "/v2/api/getResult?appId=" + appid
                    + "&signa=" + encode(signa(appid, ts, secretKey))
                    + "&ts=" + ts
                    + "&orderId=" + encode(orderId)
                    + "&resultType=transfer";
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
            body = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
            // Each poll's reply must contain content.orderInfo for the status to be read.
            JSONObject orderInfo = JSON.parseObject(body).getJSONObject("content").getJSONObject("orderInfo");
            Integer status = orderInfo.getInteger("status");
            if (status == 4 || status == -1) {
                break;
            }
            Thread.sleep(1000);
        }
        return body;
    }

    // Base64(HmacSHA1(secretKey, MD5hex(appId + ts)))
    private static String signa(String appid, String ts, String secretKey) throws SignatureException {
        try {
            // HexFormat.of() gives lowercase hex, and that 32-character string, not the raw
            // digest, is what the HMAC signs.
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest((appid + ts).getBytes(StandardCharsets.UTF_8)));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(md5.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are wrapped so callers handle only SignatureException.
            throw new SignatureException(e);
        }
    }

    private static String encode(String value) {
        // This is form encoding, so a space becomes "+": "a b.wav" turns into "a+b.wav".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
