/*
 * Produces and checks SHA256withRSA signatures for WeChat Pay API v3 calls. getAuthorization and
 * getAppletPaySign each build a newline-terminated string and pass its UTF-8 bytes to createSign.
 * createSign loads the merchant private key from a PEM file and returns the Base64 signature.
 * verifyWxCallbackSign checks an incoming signature against a platform certificate file. The
 * static active field, set through setEnv, chooses which key and certificate files later calls
 * read, so set it before the first sign or verify call.
 */
package cn.draravik.wxPay.utils;

import cn.draravik.utils.IOFileUtil;

import com.wechat.pay.java.core.util.PemUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成微信的签名
 *
 */
public final class WxSignatureUtil {

    private static final Logger log = LoggerFactory.getLogger(WxSignatureUtil.class);
    /**
     * Only the exact value "prod" selects the production files. Any other value, including this
     * default, selects the development files. Being static, it is shared by every caller in the
     * JVM.
     */
    private static String active = "dev"; //默认dev
    
    /**
     * 设置当前环境(prod/dev)
     * @param env 环境参数
     */
    public static void setEnv(String env) {
        // Takes effect on the next sign or verify call, because the files are chosen per call. env
        // must be non-null, since those calls run active.equals.
        active = env;
    }

    /**
     * 获取v3的authorization
     * @param mchid 微信支付商户号
     * @param serial_no 商户API证书序列号
     * @param nonceStr 随机串
     * @param httpMethod 请求方式
     * @param url url 完整url
     * @param requestBody 请求内容
     * @return authorization
     * @throws Exception Exception
     */
    public static String getAuthorization(String mchid,
                                          String serial_no,
                                          String nonceStr,
                                          String httpMethod,
                                          String url,
                                          String requestBody) throws Exception {

        // Parsing comes first, so a malformed url is logged and yields null before any key file is
        // read.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            log.info("签名失败,httpUrl is null");
            // On success the method returns mchid, nonce_str, timestamp, serial_no and signature
            // as quoted pairs joined by commas, with no scheme prefix. This early return gives
            // null instead, and callers must handle it.
            return null;
        }
        // 1: 获取时间戳
        long timestamp = System.currentTimeMillis() / 1000;
        // The seconds value is computed once, so the signed message and the returned timestamp
        // field carry the same number; e.g. 12345678 ms becomes 12345.
        log.info("当前时间戳为：{}", timestamp);

        // 2: 构建待签名串
        String message = buildMessage(httpMethod, httpUrl, timestamp, nonceStr, requestBody);

        // 3: 签名
        String signature = createSign(message.getBytes(StandardCharsets.UTF_8));

        // 4: 拼接结果
        return "mchid=\""+mchid+"\","
                + "nonce_str=\"" + nonceStr + "\","
                + "timestamp=\"" + timestamp + "\","
                + "serial_no=\"" + serial_no + "\","
                + "signature=\"" + signature + "\"";
    }

    /**
     * 获取小程序唤起支付参数的签名
     *
     * @param appid appid
     * @param prepayId prepayId
     * @param nonce nonce
     * @param timestamp timestamp
     * @return 微信支付签名
     * @throws Exception Exception
     */
    public static String getAppletPaySign(String appid,
                                  String prepayId,
                                  String nonce,
                                  long timestamp) throws Exception {
        // Four newline-terminated lines: appid, timestamp, nonce and prepay_id=<prepayId>. The
        // signature covers these exact values, so the client must receive the same timestamp and
        // nonce that were passed here.
        String msg = appid + "\n" +
                timestamp + "\n" +
                nonce + "\n" +
                "prepay_id=" + prepayId + "\n";

        // 进行签名
        return createSign(msg.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 构造待签名串
     * @param method method
     * @param url url
     * @param timestamp timestamp
     * @param nonce nonce
     * @param body body
     * @return 待签名串
     */
    private static String buildMessage(String method, HttpUrl url, long timestamp, String nonce, String body) {
        // The canonical URL is the still-encoded path, plus ?query when a query exists. For
        // example, path /v3/pay/x with query a=1 gives /v3/pay/x?a=1, and with no query it is just
        // the path.
        String canonicalUrl = url.encodedPath();
        if (url.encodedQuery() != null) {
            canonicalUrl += "?" + url.encodedQuery();
        }
        log.info("canonicalUrl={}", canonicalUrl);
        // Five newline-terminated lines in fixed order. An empty body still adds its own newline,
        // so the message then ends in two newlines.
        return method + "\n"
                + canonicalUrl + "\n"
                + timestamp + "\n"
                + nonce + "\n"
                + body + "\n";
    }

    /**
     * 构造签名(RSA)
     * @param message message
     * @return 签名值
     * @throws Exception Exception
     */
    private static String createSign(byte[] message) throws Exception {
        // The key file is read and parsed on every call with no caching, so a missing or
        // unreadable file throws from each signing call.
        Signature sign = Signature.getInstance("SHA256withRSA");
        String pem;
        if (active.equals("prod")) {
            pem = IOFileUtil.readFileToString("/opt/draravik/cert/apiclient_key.pem");
        } else {
            pem = IOFileUtil.readFileToString("E:\\document\\unizk\\wechatpay\\WXCertUtil\\cert\\apiclient_key.pem");
        }
        // 从证书中获取私钥
        PrivateKey privateKey = PemUtil.loadPrivateKeyFromString(pem);
        sign.initSign(privateKey);
        sign.update(message);
        // The signature bytes are encoded with the standard Base64 alphabet and padding.
        return Base64.getEncoder().encodeToString(sign.sign());
    }
    
    /**
     * 验证微信回调签名
     * @param message 待验证的消息内容
     * @param signature Base64编码的签名
     * @return 验证结果
     * @throws Exception 验证过程中的异常
     */
    public static boolean verifyWxCallbackSign(byte[] message, String signature) throws Exception {
        // Verifies with the public key of an X.509 certificate read from a file chosen by active.
        // message must be exactly the bytes that were signed.
        Signature sig = Signature.getInstance("SHA256withRSA");
        String certPath;
        if (active.equals("prod")) {
            certPath = "/opt/draravik/cert/wechatpay_5ECF2D8FD7E28EC9DD53F49BCA70F7DB6C67E729.pem";
        } else {
            certPath = "E:\\document\\unizk\\wechatpay\\pingtaiCert\\wechatpay_5ECF2D8FD7E28EC9DD53F49BCA70F7DB6C67E729.pem";
        }
        // 加载微信支付平台证书
        try (InputStream in = Files.newInputStream(Paths.get(certPath))) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            // The stream closes after initVerify, which has already taken the certificate's public
            // key.
            sig.initVerify(cert);
        }
        
        // 更新待验证的消息内容
        sig.update(message);
        
        // 验证签名
        byte[] signatureBytes = Base64.getDecoder().decode(signature);
        // Returns false on a mismatch. Signature text that is not valid Base64 makes the decoder
        // throw IllegalArgumentException instead.
        return sig.verify(signatureBytes);
    }
}
