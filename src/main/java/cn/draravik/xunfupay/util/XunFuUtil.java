/*
 * Computes SHA-256 request signatures the same way SignRequestUtil.sign does, but leaves sending
 * to the caller, who builds the headers with createCommonReqHeader. Each sign call stores its
 * timestamp in a thread-local and createCommonReqHeader reads it back, so the two must run in that
 * order on the same thread. The stored value is never cleared and stays until the next sign on
 * that thread.
 */
package cn.draravik.xunfupay.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class XunFuUtil {
    //本线程最近一次签名用的时间戳，请求头须带同一个
    private static final ThreadLocal<String> SIGNED_TIMESTAMP = new ThreadLocal<>();

    /**
     * If sign has not run on this thread, X-Timestamp is null; after a sign call, repeated calls
     * reuse that timestamp until the next sign.
     */
    public static Map<String, String> createCommonReqHeader(String appid, String sign){
        Map<String, String> commonHeader = new HashMap<>();
        commonHeader.put("X-Up-AppId", appid);
        String now = SIGNED_TIMESTAMP.get();
        commonHeader.put("X-Timestamp", now);
        // Fixed to SHA-256, which matches the digest both sign overloads compute.
        commonHeader.put("X-Sign-Type", "SHA-256");
        commonHeader.put("X-Sign", sign);
        return commonHeader;
    }

    /**
     * Generic overload for any body object; an argument typed Map<String, Object> selects the
     * other overload, which performs the same steps.
     */
    public static <T> String sign(String appSecret, T t) throws NoSuchAlgorithmException {
        Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The Gson settings equal SignRequestUtil's, so both produce the same JSON for the same
        // object.
        String reqBodyJsonStr = GSON.toJson(t);
        String reqTimestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
        // Stored before hashing, so the header built afterwards carries exactly the timestamp
        // inside the signature.
        SIGNED_TIMESTAMP.set(reqTimestamp);
        //构建待签名字符串
        String toSignStr = reqTimestamp + appSecret + reqBodyJsonStr;
        // 计算待签名字符串的SHA256值并进行BASE64编码
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
        messageDigest.update(toSignStr.getBytes(StandardCharsets.UTF_8));
        byte[] signByte = messageDigest.digest();
        return new String(Base64.getEncoder().encode(signByte), StandardCharsets.UTF_8);
    }
    public static String sign(String appSecret, Map<String, Object> reqBodyObj) throws NoSuchAlgorithmException {
        Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // An empty map serializes to {}, so the signed text is the timestamp, the secret and then
        // {}.
        String reqBodyJsonStr = GSON.toJson(reqBodyObj);
        String reqTimestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
        SIGNED_TIMESTAMP.set(reqTimestamp);
        //构建待签名字符串
        String toSignStr = reqTimestamp + appSecret + reqBodyJsonStr;
        // 计算待签名字符串的SHA256值并进行BASE64编码
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
        messageDigest.update(toSignStr.getBytes(StandardCharsets.UTF_8));
        byte[] signByte = messageDigest.digest();
        return new String(Base64.getEncoder().encode(signByte), StandardCharsets.UTF_8);
    }
}
