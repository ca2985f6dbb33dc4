/*
 * Checks the WeChat Pay flow through the application. Placing an order returns JSAPI pay
 * parameters, whose paySign is verified here with the public half of the merchant key. The same
 * call saves an unpaid order that a background status query then polls. notice builds a payment
 * notice the WeChat Pay v3 way: the resource is encrypted with AES-256-GCM under the API v3 key
 * and the headers are signed with the platform private key. Posting it shows which status each
 * kind of order gets, that a resent notice overwrites nothing, and that a wrong serial or
 * signature is refused. The appid, API v3 key and platform serial come from the same properties
 * the application reads, so both sides match.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.wechat.pay.java.core.util.PemUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J23 WeChat Pay order, J24 WeChat Pay notice, J33 mobile-app pay relay. */
@ExtendWith(OutputCaptureExtension.class)
class WxPayTest extends ApiTestBase {

    @Value("${wx.appid}") String appid;
    @Value("${wx.pay.api-v3-key}") String apiV3Key;
    @Value("${wx.pay.platform-cert-serial}") String platformSerial;
    /**
     * A string template so that the task marker reads back as plain text.
     */
    @Resource StringRedisTemplate strings;

    @Test
    void j23_placeOrderSignsPayParamsSavesUnpaidAndPolls(CapturedOutput out) throws Exception {
        JSONObject user = login("13800030001");
        String token = user.getString("token");
        int id = user.getIntValue("id");
        JSONObject r = json(call(postJson("/applet/wxPay/placeOrder", token, Map.of("mobileUserId", id,
                "description", "combo", "totalPrice", 1, "openid", "o13800030001", "comboId", 3001, "deliveryWay", "自提"))));
        String orderId = r.getString("orderId");
        assertEquals("RSA", r.getString("signType"));
        assertTrue(r.getString("prepayId").startsWith("wx"));
        // paySign: merchant key over appid, timestamp, nonce, prepay_id (the stand-in's merchant key is apiclient_key.pem)
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) PemUtil.loadPrivateKeyFromPath("stubs/cert/apiclient_key.pem");
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(pub);
        // The signed message is four lines, each ending in \n, and the last one has the form
        // prepay_id=<id>.
        s.update((appid + "\n" + r.getString("timestamp") + "\n" + r.getString("nonceStr") + "\nprepay_id="
                + r.getString("prepayId") + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(s.verify(Base64.getDecoder().decode(r.getString("paySign"))));
        Map<String, Object> row = jdbc.queryForMap("select * from mobile_order where order_id=?", orderId);
        assertEquals("unpaid", row.get("status"));
        assertEquals(id, row.get("mobile_user_id"));
        assertEquals(3001, row.get("combo_id"));
        // compareTo ignores scale, so 1 and 1.00 count as equal.
        assertEquals(0, new java.math.BigDecimal("1").compareTo((java.math.BigDecimal) row.get("total_price")));
        // status polled from WeChat Pay (stand-in answers NOTPAY): order stays unpaid, task marked in Redis
        assertEquals("running", strings.opsForValue().get("pay:query:task:" + orderId));
        // The status query runs in the background, so the captured log is polled up to 50 times at
        // 100 ms intervals, about 5 s, and the loop stops as soon as the line appears.
        for (int i = 0; i < 50 && !out.getAll().contains("查询订单 " + orderId + " 支付状态: NOTPAY"); i++) Thread.sleep(100);
        assertTrue(out.getAll().contains("查询订单 " + orderId + " 支付状态: NOTPAY"));
        assertEquals("unpaid", jdbc.queryForObject("select status from mobile_order where order_id=?", String.class, orderId));
        // another user's id is refused
        assertEquals(403, json(call(postJson("/applet/wxPay/placeOrder", token, Map.of("mobileUserId", id + 1000,
                "totalPrice", 1, "openid", "x")))).getIntValue("code"));
    }

    @Test
    void j24_payNoticeSetsComboOrderUnverified() throws Exception {
        cn.draravik.wxPay.utils.WxSignatureUtil.setEnv("dev");   // as after a restart: no order placed yet in this JVM
        insertOrder("W3001", 3001, null, "配送");
        // A null signature makes notice sign the body with the platform key.
        JSONObject r = json(call(notice("W3001", platformSerial, null)));
        assertEquals(200, r.getIntValue("code"));
        Map<String, Object> row = jdbc.queryForMap("select * from mobile_order where order_id='W3001'");
        assertEquals("unverified", row.get("status"));
        assertNotNull(row.get("pay_time"));
        // a resent notice leaves a written-off order and its pay time alone
        jdbc.update("update mobile_order set status='verified',pay_time='2025-01-01 10:00:00' where order_id='W3001'");
        assertEquals(200, json(call(notice("W3001", platformSerial, null))).getIntValue("code"));
        assertEquals("verified", status("W3001"));
        // pay_time must still hold the value set just above, so a resent notice does not reset it.
        assertEquals("2025-01-01 10:00:00", jdbc.queryForObject("select pay_time from mobile_order where order_id='W3001'", String.class));
        // the signature covers the body as sent, whatever its spacing
        insertOrder("W3031", 3001, null, "自提");
        // PrettyFormat changes only the spacing, and the signature is made over the pretty text,
        // so verification has to use the raw body rather than a re-serialized one.
        assertEquals(200, json(call(notice("W3031", platformSerial, null, JSONWriter.Feature.PrettyFormat))).getIntValue("code"));
        assertEquals("unverified", status("W3031"));
    }

    @Test
    void rule_payNoticeStatusByComboAndDelivery() throws Exception {
        insertOrder("W3011", null, null, "自提");   // self-pickup -> unverified
        insertOrder("W3012", null, 5, "配送");      // product delivered -> not shipped
        insertOrder("W3013", null, null, "配送");   // no product -> paid
        insertOrder("W3014", null, null, null);     // no delivery way -> paid
        for (String o : new String[]{"W3011", "W3012", "W3013", "W3014"}) assertEquals(200, json(call(notice(o, platformSerial, null))).getIntValue("code"));
        assertEquals("unverified", status("W3011"));
        assertEquals("not_shipped", status("W3012"));
        assertEquals("paid", status("W3013"));
        assertEquals("paid", status("W3014"));
    }

    @Test
    void rule_payNoticeRefusedOnWrongSerialOrSignature() throws Exception {
        insertOrder("W3021", 3001, null, "自提");
        // Serial 0000 does not match the configured platform serial, so the notice is refused with
        // the serial-mismatch message.
        JSONObject r = json(call(notice("W3021", "0000", null)));
        assertEquals(500, r.getIntValue("code"));
        assertEquals("serial不一致", r.getString("message"));
        // 256 zero bytes cannot be a valid signature, so the notice fails with the
        // verification-failure message.
        r = json(call(notice("W3021", platformSerial, Base64.getEncoder().encodeToString(new byte[256]))));
        assertEquals("验签失败", r.getString("message"));
        // Neither refused notice may change the order.
        assertEquals("unpaid", status("W3021"));
    }

    @Test
    void j33_appPayRelayedToPayIp() throws Exception {
        // No token is sent (null): the pay relay is called without a login.
        JSONObject r = json(call(postJson("/applet/wechat/pay", null, Map.of("openid", "o3", "appToken", "t3", "sceneCode", "S3"))));
        assertEquals(200, r.getIntValue("code"));
        JSONObject d = r.getJSONObject("data");   // the stand-in echoes what it received
        assertEquals(2, d.getIntValue("step"));
        assertEquals("o3", d.getString("openid"));
        assertEquals("S3", d.getString("sceneCode"));
        // A request without openid is refused with its own message.
        r = json(call(postJson("/applet/wechat/pay", null, Map.of("appToken", "t3"))));
        assertEquals("openid呢？？？", r.getString("message"));
    }

    private void insertOrder(String orderId, Integer comboId, Integer productId, String deliveryWay) {
        // Every order starts unpaid with total_price 1; combo_id, product_id and delivery_way
        // decide which status the notice sets.
        jdbc.update("insert into mobile_order(order_id,total_price,status,combo_id,product_id,delivery_way) values(?,1,'unpaid',?,?,?)",
                orderId, comboId, productId, deliveryWay);
    }

    private String status(String orderId) {
        return jdbc.queryForObject("select status from mobile_order where order_id=?", String.class, orderId);
    }

    /** The notice as WeChat Pay sends it: AES-256-GCM resource, headers signed with the platform key. */
    private org.springframework.test.web.servlet.RequestBuilder notice(String orderId, String serial, String signature, JSONWriter.Feature... format) throws Exception {
        // amount.total is 1, the same as the total_price that insertOrder writes.
        String plain = JSONObject.of("mchid", "1900000109", "appid", appid, "out_trade_no", orderId,
                "transaction_id", "42000" + orderId, "trade_state", "SUCCESS", "amount", JSONObject.of("total", 1)).toString();
        // The GCM nonce must be 12 characters: for W3001 this gives n + W3001 + abcdef. substring
        // throws for an order id shorter than 5 or longer than 11 characters.
        String nonce = "n" + orderId + "abcdef".substring(0, 11 - orderId.length());
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is the UTF-8 bytes of the API v3 key; AEAD_AES_256_GCM needs those to be 32
        // bytes.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
        // The AAD must equal the associated_data field sent below, because GCM authenticates it
        // and decryption fails on any difference.
        c.updateAAD("transaction".getBytes(StandardCharsets.UTF_8));
        String body = JSONObject.of("id", "EV-" + orderId, "create_time", "2025-01-01T10:00:00+08:00",
                "resource_type", "encrypt-resource", "event_type", "TRANSACTION.SUCCESS", "summary", "支付成功",
                "resource", JSONObject.of("original_type", "transaction", "algorithm", "AEAD_AES_256_GCM",
                        "ciphertext", Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8))),
                        "associated_data", "transaction", "nonce", nonce)).toString(format);
        // The timestamp is the current time in seconds, and the header nonce is built from the
        // order id.
        String ts = String.valueOf(System.currentTimeMillis() / 1000), headerNonce = "hn" + orderId;
        if (signature == null) {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(PemUtil.loadPrivateKeyFromPath("stubs/cert/platform_key.pem"));
            // The v3 signed message is timestamp, nonce and the exact body, each followed by \n.
            s.update((ts + "\n" + headerNonce + "\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(s.sign());
        }
        return post("/applet/wxPay/paySuccessCallBack").contentType("application/json").content(body)
                .header("Wechatpay-Serial", serial).header("Wechatpay-Timestamp", ts)
                .header("Wechatpay-Nonce", headerNonce).header("Wechatpay-Signature", signature);
    }
}
