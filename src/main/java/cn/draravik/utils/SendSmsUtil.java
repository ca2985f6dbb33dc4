/*
 * Sends a phone verification code as one JSON POST to a configured SMS endpoint and wraps the
 * reply's status and parsed body into a JSON string. The URL, access key, sign name and template
 * code are static fields that Spring sets through instance setters, so sendPhoneCode works only
 * once the bean is built.
 */
package cn.draravik.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends a verification code through the SMS service at sms.url.
 */
@Component
public class SendSmsUtil {

    /**
     * Every send shares one JDK HttpClient, since it is built once for the class.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static String url;
    private static String accessKey;
    private static String signName;
    private static String templateCode;

    @Value("${sms.url}")
    public void setUrl(String value) {
        url = value;
    }

    @Value("${sms.access-key}")
    public void setAccessKey(String value) {
        accessKey = value;
    }

    @Value("${sms.sign-name}")
    public void setSignName(String value) {
        signName = value;
    }

    @Value("${sms.template-code}")
    public void setTemplateCode(String value) {
        templateCode = value;
    }

    /**
     * Returns {"statusCode": HTTP status, "body": response JSON}.
     */
    public static String sendPhoneCode(String phone, String code) throws ExecutionException, InterruptedException {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("code", code);
        body.put("signName", signName);
        body.put("templateCode", templateCode);
        // The access key travels in the JSON body itself, not in a header.
        body.put("accessKey", accessKey);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        // Calling get() on the future blocks until the reply arrives, so the send is synchronous
        // in effect; transport failures come out as ExecutionException.
        HttpResponse<String> response = CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).get();
        JSONObject result = new JSONObject();
        result.put("statusCode", response.statusCode());
        // The body must be valid JSON or parsing throws; for a status of 200 and a body of
        // {"a":1}, the result reads {"statusCode":200,"body":{"a":1}}.
        result.put("body", JSON.parse(response.body()));
        return result.toString();
    }
}
