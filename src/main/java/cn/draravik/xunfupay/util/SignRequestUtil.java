/*
 * Sends signed JSON POST requests and can check the signature on the reply. signRequest serializes
 * the body once, stamps it with the current local time, signs timestamp plus secret plus body
 * through sign, and posts the body with the signature headers through one shared pooled client.
 * verifySign recomputes the same digest over the response text and compares it with the response's
 * header. signRequestWithConfig supplies the credentials and algorithm from IboxOpenConfig, and
 * the URL prefix also comes from there. The only state is the static client, Gson and formatter,
 * created once at class load and shared by every thread.
 */
package cn.draravik.xunfupay.util;

import cn.draravik.xunfupay.config.IboxOpenConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class SignRequestUtil {
    /**
     * Built once when the class loads and shared by all calls, so connections are pooled across
     * requests; IboxOpenConfig's limits are read at that moment.
     */
    public static final CloseableHttpClient HTTP_CLIENT = createHttpClientWithConfig();
    /**
     * Date fields serialize as yyyy-MM-dd HH:mm:ss; this one instance produces the body string
     * that is both signed and sent.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Second-resolution local time with no zone; the same string goes into the signature and the
     * X-Timestamp header.
     */
    public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final String APPID_HEADER = "X-Up-AppId";
    public static final String TIMESTAMP_HEADER = "X-Timestamp";
    public static final String SIGN_ALGORITHM_HEADER = "X-Sign-Type";
    private static final String SIGN_HEADER = "X-Sign";
    /**
     * Checked IOException and NoSuchAlgorithmException are rethrown wrapped in RuntimeException,
     * so callers need no throws clause.
     */
    public static String signRequestWithConfig(Object reqBodyObj, String apiUrl, boolean verifyResSign) {
        try {
            return signRequest(IboxOpenConfig.APP_ID, IboxOpenConfig.APP_SECRET,
                    IboxOpenConfig.SIGN_ALGORITHM, reqBodyObj, apiUrl, verifyResSign);
        } catch (IOException | NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }
    public static String signRequest(String appId, String appSecret, String signAlgorithm, Object reqBodyObj,
                                      String apiUrl, boolean verifyResSign) throws IOException, NoSuchAlgorithmException {
        // Serialized once, so the signed string and the sent body match byte for byte.
        String reqBodyJsonStr = GSON.toJson(reqBodyObj);

        String reqTimestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);

        // With timestamp T, secret S and body {"a":1}, the signed text is T followed by S followed
        // by {"a":1}, with no separators.
        String reqSign = sign(signAlgorithm, reqTimestamp, appSecret, reqBodyJsonStr);

        HttpPost httpPost = new HttpPost();
        // apiUrl is appended as is to the prefix, so the two must join into a valid URL;
        // URI.create throws IllegalArgumentException otherwise.
        httpPost.setURI(URI.create(IboxOpenConfig.URL_PREFIX + apiUrl));
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader(APPID_HEADER, appId);
        httpPost.addHeader(TIMESTAMP_HEADER, reqTimestamp);
        httpPost.addHeader(SIGN_ALGORITHM_HEADER, signAlgorithm);
        httpPost.addHeader(SIGN_HEADER, reqSign);

        // Encoded as UTF-8, which matches the bytes hashed in sign.
        httpPost.setEntity(new StringEntity(reqBodyJsonStr, "UTF-8"));

        // Transport errors surface as IOException; because the retry handler allows zero retries,
        // a failed request is not sent again.
        CloseableHttpResponse response = HTTP_CLIENT.execute(httpPost);
        try {
            HttpEntity entity = response.getEntity();
            // The status code is only printed, not checked, so an error response body is returned
            // (and verified if asked) just like a success.
            String resBodyJsonStr = EntityUtils.toString(entity, "UTF-8");
            System.out.println("resStatusCode: " + response.getStatusLine().getStatusCode() + ", resBodyJsonStr: "
                    + resBodyJsonStr);
            // Verification runs on the decoded string, and a failed check throws before the body
            // is returned.
            if (verifyResSign) {
                verifySign(appSecret, resBodyJsonStr, response);
            }
            return resBodyJsonStr;
        } finally {
            response.close();
        }
    }

    /**
     * Concatenates timestamp, secret and body, hashes the UTF-8 bytes, and Base64-encodes the
     * digest; for SHA-256 the 32-byte digest becomes 44 characters ending in one '='. An unknown
     * algorithm name throws NoSuchAlgorithmException.
     */
    public static String sign(String signAlgorithm, String timestamp, String appSecret,
                               String reqBodyJsonStr) throws NoSuchAlgorithmException {
        String toSignStr = timestamp + appSecret + reqBodyJsonStr;
        MessageDigest messageDigest = MessageDigest.getInstance(signAlgorithm);
        messageDigest.reset();
        messageDigest.update(toSignStr.getBytes(StandardCharsets.UTF_8));
        return new String(Base64.getEncoder().encode(messageDigest.digest()), StandardCharsets.UTF_8);
    }

    public static void verifySign(String appSecret, String resBodyJsonStr, CloseableHttpResponse response)
            throws NoSuchAlgorithmException {
        Header resTimestampHeader = response.getFirstHeader(TIMESTAMP_HEADER);
        Header resSignAlgorithmHeader = response.getFirstHeader(SIGN_ALGORITHM_HEADER);
        Header resSignHeader = response.getFirstHeader(SIGN_HEADER);
        // All three headers are required; if any one is missing, a RuntimeException is thrown and
        // the check does not go ahead.
        if (resTimestampHeader == null || resSignAlgorithmHeader == null || resSignHeader == null) {
            throw new RuntimeException("响应中缺乏必要的响应头，无法验签");
        }
        String resTimestamp = resTimestampHeader.getValue();
        String resSignAlgorithm = resSignAlgorithmHeader.getValue();
        String resSign = resSignHeader.getValue();

        // Uses the algorithm named by the response, not the one the request sent, together with
        // the caller's secret.
        String localResSign = sign(resSignAlgorithm, resTimestamp, appSecret, resBodyJsonStr);

        // Objects.equals compares the Base64 strings exactly, case included.
        if (!Objects.equals(localResSign, resSign)) {
            throw new RuntimeException("响应验签未通过");
        }
        
        System.out.println("响应验签通过");
    }

    public static CloseableHttpClient createHttpClientWithConfig(){
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();
        poolingHttpClientConnectionManager.setMaxTotal(IboxOpenConfig.HTTPCLIENT_MAX_CONNECTIONS);
        // The per-route limit equals the total, so every pooled connection may go to a single
        // host.
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(IboxOpenConfig.HTTPCLIENT_MAX_CONNECTIONS);
        httpClientBuilder.setConnectionManager(poolingHttpClientConnectionManager);
        // The connect timeout also bounds the wait for a free pooled connection; RequestConfig
        // takes these values in milliseconds.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(IboxOpenConfig.HTTPCLIENT_CONNECT_TIMEOUT)
                .setConnectTimeout(IboxOpenConfig.HTTPCLIENT_CONNECT_TIMEOUT)
                .setSocketTimeout(IboxOpenConfig.HTTPCLIENT_SOCKET_TIMEOUT)
                .build();
        httpClientBuilder.setDefaultRequestConfig(requestConfig);
        // Zero retries, and requestSentRetryEnabled is false, so each POST is sent at most once.
        httpClientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        // A background thread closes connections that have been idle longer than the configured
        // time, read as milliseconds.
        httpClientBuilder.evictIdleConnections(IboxOpenConfig.HTTPCLIENT_CONNECT_MAX_IDLE_TIME, TimeUnit.MILLISECONDS);

        return httpClientBuilder.build();
    }

}
