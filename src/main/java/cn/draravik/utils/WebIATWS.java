/*
 * Streams one audio file to iFlytek's websocket dictation service and collects the text.
 * getAuthUrl signs the connection URL with HMAC-SHA256; once the socket opens, onOpen sends the
 * audio as Base64 JSON frames, and onMessage appends each recognized word to a per-instance
 * buffer. When the final status arrives, the whole text goes into LocalCache.MESSAGE_QUEUE under
 * the openid. The appid is a static field set by the nested Settings bean, and it must be in place
 * before a connection opens.
 */
package cn.draravik.utils;

import cn.draravik.cache.LocalCache;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * iFlytek dictation (IAT) over websocket: streams one audio file and puts the text into
 * LocalCache.MESSAGE_QUEUE under the openid.
 */
public class WebIATWS extends WebSocketListener {

    private static final Logger log = LoggerFactory.getLogger(WebIATWS.class);

    /**
     * The audio is sent as 16-bit samples at 16000 Hz, so 1280 bytes make 640 samples, or 40 ms of
     * mono audio per frame.
     */
    private static final int FRAME_SIZE = 1280;

    /**
     * This is shared by every listener instance; it is null until Settings runs, and it goes out
     * as app_id in the first frame.
     */
    private static String appid;

    /**
     * The whole upload is held in memory, since it is read in full in the constructor.
     */
    private final byte[] audio;
    private final String openid;
    /**
     * Words pile up here across messages and are never cleared, so one instance serves one
     * recognition.
     */
    private final StringBuilder text = new StringBuilder();

    public WebIATWS(MultipartFile file, String openid) throws IOException {
        this.audio = file.getBytes();
        this.openid = openid;
    }

    /**
     * Answers hostUrl (http/https) with the iFlytek authorization, date and host query parameters.
     */
    public static String getAuthUrl(String hostUrl, String apiKey, String apiSecret) throws Exception {
        // java.net.URL is used only to pull out the host and path that go into the signed text.
        URL url = new URL(hostUrl);
        // The US locale and GMT zone keep the day and month names in English and the time
        // zone-free, whatever the server's defaults.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // The signed text is three lines: host, date and the GET request line with the path; its
        // headers list says "host date request-line", and the same host and date strings are also
        // sent as query parameters below.
        String signatureOrigin = "host: " + url.getHost() + "\n"
                + "date: " + date + "\n"
                + "GET " + url.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder()
                .encodeToString(mac.doFinal(signatureOrigin.getBytes(StandardCharsets.UTF_8)));
        String authorization = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                apiKey, "hmac-sha256", "host date request-line", signature);
        // HttpUrl.get accepts only http and https URLs, and addQueryParameter percent-encodes the
        // Base64 authorization and the date with its spaces and commas.
        return HttpUrl.get(hostUrl).newBuilder()
                .addQueryParameter("authorization",
                        Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)))
                .addQueryParameter("date", date)
                .addQueryParameter("host", url.getHost())
                .build()
                .toString();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // For 3000 bytes, frames start at offsets 0, 1280 and 2560, carry 1280, 1280 and 440
        // bytes, and have status 0, 1 and 1.
        for (int offset = 0; offset < audio.length; offset += FRAME_SIZE) {
            byte[] chunk = Arrays.copyOfRange(audio, offset, Math.min(offset + FRAME_SIZE, audio.length));
            JSONObject frame = frame(offset == 0 ? 0 : 1, chunk);
            // Only the opening frame carries the app id and the language, domain and accent
            // settings.
            if (offset == 0) {
                frame.put("common", JSONObject.of("app_id", appid));
                frame.put("business", JSONObject.of("language", "zh_cn", "domain", "iat", "accent", "mandarin"));
            }
            webSocket.send(frame.toJSONString());
        }
        // The empty status-2 frame marks the end of the audio; with no audio at all, it is the
        // only frame sent, and it carries no common or business block.
        webSocket.send(frame(2, new byte[0]).toJSONString());
    }

    /**
     * Status 0 marks the first frame, 1 a middle frame and 2 the last.
     */
    private static JSONObject frame(int status, byte[] chunk) {
        return JSONObject.of("data", JSONObject.of(
                "status", status,
                "format", "audio/L16;rate=16000",
                "encoding", "raw",
                "audio", Base64.getEncoder().encodeToString(chunk)));
    }

    @Override
    public void onMessage(WebSocket webSocket, String message) {
        JSONObject json = JSON.parseObject(message);
        // A non-zero code closes the socket with no entry stored, so nothing arrives in the queue
        // for this openid.
        if (json.getIntValue("code") != 0) {
            log.error("讯飞听写返回错误：{}", message);
            webSocket.close(1000, "");
            return;
        }
        JSONObject data = json.getJSONObject("data");
        JSONObject result = data.getJSONObject("result");
        if (result != null) {
            // The words sit in ws[].cw[].w; every cw entry of every ws item is appended in order.
            JSONArray ws = result.getJSONArray("ws");
            for (int i = 0; i < ws.size(); i++) {
                JSONArray cw = ws.getJSONObject(i).getJSONArray("cw");
                for (int j = 0; j < cw.size(); j++) {
                    text.append(cw.getJSONObject(j).getString("w"));
                }
            }
        }
        // Data status 2 marks the final reply; the text gathered so far is stored and the socket
        // closed with the normal-closure code 1000.
        if (data.getIntValue("status") == 2) {
            LocalCache.MESSAGE_QUEUE.put(openid, text.toString());
            webSocket.close(1000, "");
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // A failed connection is only logged, and no text is stored for the openid.
        log.error("讯飞听写连接失败", t);
    }

    /**
     * Stores setting xf.appid for the listeners, which are not beans.
     */
    @Component
    public static class Settings {

        /**
         * Spring calls this setter on the nested bean, which writes the outer class's static
         * appid, because listener instances are created with new.
         */
        @Value("${xf.appid}")
        public void setAppid(String value) {
            appid = value;
        }
    }
}
