/*
 * Posts a two-message chat request, system then user, to the configured endpoint with a bearer key
 * and model name. It then reads the first choice's message content from the JSON reply. A non-200
 * status, an unexpected body, a network error or a timeout is logged and turned into an empty
 * string. Callers therefore cannot tell a failure from an empty answer.
 */
package cn.draravik.service.impl;

import cn.draravik.service.IAiService;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Doubao (Volcengine Ark) chat completions.
 */
@Service
public class DoubaoServiceImpl implements IAiService {

    private static final Logger log = LoggerFactory.getLogger(DoubaoServiceImpl.class);

    /**
     * Shared client pinned to HTTP/1.1 and reused for every request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Value("${doubao.url}")
    private String url;

    @Value("${doubao.api-key}")
    private String apiKey;

    @Value("${doubao.model}")
    private String model;

    /**
     * Sends systemPrompt as the system message and userMessage as the user message; answers the trimmed reply, "" on failure.
     */
    public String drawConclusion(String systemPrompt, String userMessage) {
        JSONObject body = JSONObject.of(
                "model", model,
                "messages", JSONArray.of(
                        JSONObject.of("role", "system", "content", systemPrompt),
                        JSONObject.of("role", "user", "content", userMessage)));
        // The 120-second timeout bounds the wait for the reply; when it expires, send throws and
        // the catch returns "".
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(120))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8))
                .build();
        try {
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                log.error("豆包接口返回 {}：{}", response.statusCode(), response.body());
                return "";
            }
            // Reads choices[0].message.content; a missing choices array or an empty list throws
            // here and the catch returns "".
            String content = JSON.parseObject(response.body()).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content");
            return content == null ? "" : content.trim();
        } catch (Exception e) {
            log.error("调用豆包接口失败", e);
            return "";
        }
    }
}
