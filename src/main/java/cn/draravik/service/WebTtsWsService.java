/*
 * Synthesizes text to an MP3 file over an iFlytek websocket. tts signs the URL through
 * WebIATWS.getAuthUrl and switches http/https to ws/wss. It sends one JSON frame holding the whole
 * Base64 text and appends each decoded audio chunk to the file. Configuration reaches static
 * fields through instance setters, so the static tts works only after Spring has created this
 * bean. Completion is signalled through the caller's CountDownLatch, released by finish on the
 * last chunk, on an error code or on connection failure. tts itself returns before any audio
 * arrives.
 */
package cn.draravik.service;

import cn.draravik.utils.WebIATWS;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * iFlytek text to speech over websocket; writes the MP3 to a file.
 */
@Service
public class WebTtsWsService {

    private static final Logger log = LoggerFactory.getLogger(WebTtsWsService.class);

    /**
     * One shared OkHttpClient reuses its connection pool and threads across all calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static String host;
    private static String appid;
    private static String apiKey;
    private static String apiSecret;

    /**
     * Spring calls these setters on the bean; storing into static fields lets the static tts read
     * the values.
     */
    @Value("${xf.tts.host}")
    public void setHost(String value) {
        host = value;
    }

    @Value("${xf.appid}")
    public void setAppid(String value) {
        appid = value;
    }

    @Value("${xf.instant.apiKey}")
    public void setApiKey(String value) {
        apiKey = value;
    }

    @Value("${xf.instant.APISecret}")
    public void setApiSecret(String value) {
        apiSecret = value;
    }

    /**
     * Synthesizes text into the MP3 file filePath; counts latch down when done or failed.
     */
    public static void tts(String text, String filePath, CountDownLatch latch) throws Exception {
        String url = WebIATWS.getAuthUrl(host, apiKey, apiSecret)
                .replace("http://", "ws://").replace("https://", "wss://");
        // Opened before connecting; the listener callbacks share this stream and only finish
        // closes it.
        FileOutputStream out = new FileOutputStream(filePath);
        CLIENT.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The UTF-8 text goes Base64-encoded in a single frame with status 2, the same
                // value the server uses below to mark its last reply.
                JSONObject frame = JSONObject.of(
                        "common", JSONObject.of("app_id", appid),
                        "business", JSONObject.of("aue", "lame", "sfl", 1, "vcn", "xiaoyan", "tte", "UTF8"),
                        "data", JSONObject.of("status", 2,
                                "text", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))));
                webSocket.send(frame.toJSONString());
            }

            @Override
            public void onMessage(WebSocket webSocket, String message) {
                JSONObject json = JSON.parseObject(message);
                // A non-zero code ends the session: the file is closed with whatever audio arrived
                // so far and the latch is released.
                if (json.getIntValue("code") != 0) {
                    log.error("讯飞语音合成返回错误：{}", message);
                    finish();
                    webSocket.close(1000, "");
                    return;
                }
                JSONObject data = json.getJSONObject("data");
                try {
                    // A reply may carry no audio; only present chunks are appended, in arrival
                    // order.
                    String audio = data.getString("audio");
                    if (audio != null) {
                        out.write(Base64.getDecoder().decode(audio));
                    }
                } catch (IOException e) {
                    // A write error is only logged and the session continues, so the file can end
                    // up incomplete.
                    log.error("写入语音文件失败", e);
                }
                // status 2 marks the final reply; the file is closed before the latch is counted
                // down, so a waiter sees the finished file.
                if (data.getIntValue("status") == 2) {
                    finish();
                    webSocket.close(1000, "");
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // On connection failure the latch is still released, so a thread waiting on it is
                // not blocked forever.
                log.error("讯飞语音合成连接失败", t);
                finish();
            }

            // Closes the file, then counts down the latch; callers must wait on the latch before
            // reading filePath.
            private void finish() {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("关闭语音文件失败", e);
                }
                latch.countDown();
            }
        });
    }
}
