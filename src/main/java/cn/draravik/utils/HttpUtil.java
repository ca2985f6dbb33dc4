package cn.draravik.utils;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP POST helpers (Apache HttpClient 4), JSON bodies.
 */
public class HttpUtil {

    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    /**
     * POST the params as a JSON body; returns the response body, or null on IO failure.
     */
    public static String doPost(String url, Map<String, String> headers, Map<String, String> params) {
        return doPostJson(url, headers, new JSONObject(params));
    }

    /**
     * POST body.toString() as application/json; returns the response body, or null on IO failure.
     */
    public static String doPostJson(String url, Map<String, String> headers, JSONObject body) {
        try (CloseableHttpResponse response = CLIENT.execute(buildPost(url, headers, body))) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("POST {} failed", url, e);
            return null;
        }
    }

    /**
     * POST body.toString() as application/json; returns {code: HTTP status, res: body}, code 500 on IO failure.
     */
    public static JSONObject postJsonCarryStatusCode(String url, Map<String, String> headers, JSONObject body) {
        JSONObject result = new JSONObject();
        try (CloseableHttpResponse response = CLIENT.execute(buildPost(url, headers, body))) {
            result.put("code", response.getStatusLine().getStatusCode());
            result.put("res", EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("POST {} failed", url, e);
            result.put("code", 500);
            result.put("res", null);
        }
        return result;
    }

    /**
     * POST body.toString() as application/json; returns the raw response bytes, or null on IO failure.
     */
    public static byte[] postRtnBytes(String url, Map<String, String> headers, JSONObject body) {
        try (CloseableHttpResponse response = CLIENT.execute(buildPost(url, headers, body))) {
            return EntityUtils.toByteArray(response.getEntity());
        } catch (IOException e) {
            log.error("POST {} failed", url, e);
            return null;
        }
    }

    private static HttpPost buildPost(String url, Map<String, String> headers, JSONObject body) {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return post;
    }
}
