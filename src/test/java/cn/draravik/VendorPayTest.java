/*
 * Drives the vendor payment endpoints end to end. Each test seeds rows with jdbc and calls an
 * applet endpoint as a logged-in user, which creates an unpaid mobile_order. It then replays a
 * HuiFu form notice through webhook and checks the order, device, course, balance, member flag or
 * cash-out row that notice should change. form builds the notice and hfSign signs resp_data with
 * the test key, unless a sign is passed in. order expects exactly one order per user and
 * order_type, so every test logs in with its own phone number and uses its own ids to keep rows
 * apart.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J27-J32: HuiFu vendor payments, their webhook, cash-out and the refund notice. */
class VendorPayTest extends ApiTestBase {

    @Test
    void j27_scanPayThenWebhookUnlocksDevice() throws Exception {
        // The device starts with status '0' and force_pay 1 and is bound to store 3101; the paid
        // notice is expected to move these to '1' and 2.
        jdbc.update("insert into device(device_id,store_id,status,force_pay) values('D3001',3101,'0',1)");
        JSONObject user = login("13800030031");
        int id = user.getIntValue("id");
        // amount carries three decimals on purpose: the stored total_price must be 19.99, so the
        // third digit is cut off rather than rounded, which would give 20.00.
        JSONObject r = json(call(postJson("/applet/huiFuVendor/pay", user.getString("token"), Map.of("userId", id,
                "deviceId", "D3001", "goodsDesc", "physio", "amount", "19.999", "openid", "o3"))));
        assertTrue(r.getString("prepayId").startsWith("wx"));
        Map<String, Object> o = order(id, 1);
        assertEquals("unpaid", o.get("status"));
        // compareTo is used instead of equals so that a stored scale such as 19.990 still matches.
        assertEquals(0, new BigDecimal("19.99").compareTo((BigDecimal) o.get("total_price")));
        assertEquals("success", webhook("vendorPaySuccess", o.get("out_trade_no"), "S"));
        o = order(id, 1);
        assertEquals("paid", o.get("status"));
        // The order takes its store_id from the device row (3101), not from the request.
        assertEquals(3101, o.get("store_id"));
        assertEquals(Map.of("status", "1", "force_pay", 2), jdbc.queryForMap("select status,force_pay from device where device_id='D3001'"));
        // Redis key deviceId:D3001 must hold the paying user's id once the notice is handled.
        assertEquals(id, redis.opsForValue().get("deviceId:D3001"));
    }

    @Test
    void rule_scanPayRefusalsAndWebhookOutcomes() throws Exception {
        // This device has no store_id, so the first pay request is refused with the unbound-device
        // message.
        jdbc.update("insert into device(device_id,status) values('D3002','0')");
        JSONObject user = login("13800030032");
        String token = user.getString("token");
        int id = user.getIntValue("id");
        JSONObject r = json(call(postJson("/applet/huiFuVendor/pay", token, Map.of("userId", id, "deviceId", "D3002", "amount", "1"))));
        assertEquals("设备不存在或设备未与门店绑定", r.getString("message"));
        // The userId differs from the token's user, and the call must answer 401.
        r = json(call(postJson("/applet/huiFuVendor/pay", token, Map.of("userId", id + 1000, "deviceId", "D3002", "amount", "1"))));
        assertEquals(401, r.getIntValue("code"));
        // Two orders of type 6 for the notice cases: V3001 is still unpaid and V3002 is already
        // paid.
        jdbc.update("insert into mobile_order(order_id,out_trade_no,status,order_type,mobile_user_id) values"
                + "('V3001','TV3001','unpaid',6,?),('V3002','TV3002','paid',6,?)", id, id);
        assertEquals("fail", webhook("vendorPaySuccess", "TV3001", "F"));     // failed payment: nothing changes
        assertEquals("fail", webhook("vendorPaySuccess", "TV3999", "S"));     // unknown order
        assertEquals("success", webhook("vendorPaySuccess", "TV3002", "S"));  // already paid: answered, no member set
        // trans_stat is S, but the fixed sign is not one hfSign made over this resp_data, so the
        // notice must fail.
        assertEquals("fail", call(form("vendorPaySuccess", JSONObject.of("req_seq_id", "TV3001", "trans_stat", "S"), "c2lnbg==")));  // not HuiFu's sign
        assertEquals("unpaid", jdbc.queryForObject("select status from mobile_order where order_id='V3001'", String.class));
        // has_member stays null: neither the already-paid notice nor the refused ones may set it.
        assertNull(jdbc.queryForObject("select has_member from mobile_app_user where id=?", Integer.class, id));
    }

    @Test
    void j28_coursePurchaseGivesCourse() throws Exception {
        // The course costs 199.00, so a request price of 99 is refused and 199 is accepted: the
        // price sent must match the course.
        jdbc.update("insert into course(id,price,title) values(3101,199.00,'Knee')");
        JSONObject user = login("13800030033");
        String token = user.getString("token");
        int id = user.getIntValue("id");
        JSONObject r = json(call(postJson("/applet/huiFuVendor/coursePay", token, Map.of("userId", id, "courseId", 3101, "price", "99", "openid", "o3"))));
        assertEquals("课程价格错误!", r.getString("message"));
        call(postJson("/applet/huiFuVendor/coursePay", token, Map.of("userId", id, "courseId", 3101, "price", "199", "openid", "o3")));
        Map<String, Object> o = order(id, 3);
        assertEquals(3101, o.get("course_id"));
        assertEquals("success", webhook("vendorPaySuccess", o.get("out_trade_no"), "S"));
        assertEquals("paid", order(id, 3).get("status"));
        // Exactly one active (status 1) course row is expected, not zero and not a duplicate.
        assertEquals(1, jdbc.queryForObject("select count(*) from mobile_user_have_course where mobile_user_id=? and course_id=3101 and status=1",
                Integer.class, id));
    }

    @Test
    void j29_vipRechargeCreditsBalanceWithGift() throws Exception {
        JSONObject user = login("13800030034");
        int id = user.getIntValue("id");
        // Two packages: paying 100 gives 20 extra, paying 50 gives 5 extra.
        jdbc.update("insert into recharge_package(recharge_price,gift_amount) values(100,20),(50,5)");
        // Two threads, so that each notice is delivered twice at the same moment.
        ExecutorService two = Executors.newFixedThreadPool(2);
        // new account, then added to; a gift no package offers is not given; the notice comes twice at once
        for (String[] p : new String[][]{{"100", "20", "120.00"}, {"50", "5", "175.00"}, {"30", "9", "205.00"}}) {
            // Balance trace: 100+20 gives 120.00; 50+5 brings it to 175.00; 30 claims a gift of 9
            // that no package offers, so only 30 is credited and the total is 205.00.
            call(postJson("/applet/huiFuVendor/vipRecharge", user.getString("token"), Map.of("userId", id,
                    "rechargePrice", p[0], "giftAmount", p[1], "openid", "o3")));
            // queryForMap needs exactly one unpaid type-4 order, so the previous round's notice
            // must already have moved its order out of 'unpaid', or this lookup throws.
            Map<String, Object> o = jdbc.queryForMap("select * from mobile_order where mobile_user_id=? and order_type=4 and status='unpaid'", id);
            assertEquals(0, jdbc.queryForObject("select pay_status from wx_vip_recharge where order_id=?", Integer.class, o.get("order_id")));
            Callable<String> notice = () -> webhook("vendorPaySuccess", o.get("out_trade_no"), "S");
            // Both concurrent notices must answer success, yet the balance check below proves the
            // recharge was credited only once.
            for (Future<String> f : two.invokeAll(List.of(notice, notice))) {
                assertEquals("success", f.get());
            }
            assertEquals(1, jdbc.queryForObject("select pay_status from wx_vip_recharge where order_id=?", Integer.class, o.get("order_id")));
            assertEquals(new BigDecimal(p[2]), jdbc.queryForObject("select account_balance from mobile_app_user_account where mobile_user_id=?",
                    BigDecimal.class, id));
        }
        two.shutdown();
    }

    @Test
    void j30_membershipSetsHasMember() throws Exception {
        JSONObject user = login("13800030035");
        int id = user.getIntValue("id");
        JSONObject r = json(call(postJson("/applet/huiFuVendor/activeMembership", user.getString("token"), Map.of("userId", id,
                "goodsDesc", "member", "placeOrderAmount", "888", "openid", "o3"))));
        assertNotNull(r.getString("prepayId"));
        Map<String, Object> o = order(id, 6);
        assertEquals(0, new BigDecimal("888").compareTo((BigDecimal) o.get("total_price")));
        assertEquals("success", webhook("vendorPaySuccess", o.get("out_trade_no"), "S"));
        assertEquals("paid", order(id, 6).get("status"));
        assertEquals(1, jdbc.queryForObject("select has_member from mobile_app_user where id=?", Integer.class, id));
    }

    @Test
    void j31_cashOut() throws Exception {
        // Store 3102 exists with a huifu_id, so a cash-out against it can go through.
        jdbc.update("insert into jk_store(id,store_name,huifu_id,profit_sharing_percentage) values(3102,'S3102','HF31020',20)");
        String token = token("13800030036");
        // The same phone is a physio at 3102 and at 9997; 9997 has no jk_store row, so it passes
        // the physio check and then fails the store lookup.
        jdbc.update("insert into jk_physio(store_id,physio_name,physio_tel) values(3102,'P3102','13800030036'),(9997,'P9997','13800030036')");
        // A different phone is not a physio of store 3102, so the request gets 403.
        assertEquals(403, json(call(postJson("/applet/huiFuVendor/cashOut", token("13800030037"), Map.of("storeId", 3102, "amount", "10")))).getIntValue("code"));
        JSONObject r = json(call(postJson("/applet/huiFuVendor/cashOut", token, Map.of("storeId", 9997, "amount", "10"))));
        assertEquals(500, r.getIntValue("code"));
        assertEquals("门店ID【9997】不存在", r.getString("message"));
        // 12.345 is stored as 12.34, cut to two decimals in the same way as the scan-pay amount.
        r = json(call(postJson("/applet/huiFuVendor/cashOut", token, Map.of("storeId", 3102, "amount", "12.345"))));
        assertEquals(200, r.getIntValue("code"));
        assertEquals(Map.of("amount", new BigDecimal("12.34"), "out_huifu_id", "change-me"),
                jdbc.queryForMap("select amount,out_huifu_id from cash_out_record where store_id=3102"));
        // The refused request for store 9997 must not leave a cash_out_record behind.
        assertEquals(0, jdbc.queryForObject("select count(*) from cash_out_record where store_id=9997", Integer.class));
    }

    @Test
    void j32_refundNoticeAdvancesAfterSale() throws Exception {
        // F3001 and F3002 share refund_req_seq_id RF3001, so one notice updates both; F3003 is
        // kept for the cases that must change nothing.
        jdbc.update("insert into mobile_order(order_id,refund_req_seq_id,status,after_sale_status) values"
                + "('F3001','RF3001','request_refund',1),('F3002','RF3001','request_refund',2),('F3003','RF3003','request_refund',1)");
        // The refund route answers ok, not success, when it accepts a notice.
        assertEquals("ok", webhook("refundCallback", "RF3001", "S"));
        // after_sale_status goes from 1 to 3 here, and from 2 to 4 for F3002 below.
        assertEquals(Map.of("status", "refunded", "after_sale_status", 3), jdbc.queryForMap(
                "select status,after_sale_status from mobile_order where order_id='F3001'"));
        assertEquals(Map.of("status", "refunded", "after_sale_status", 4), jdbc.queryForMap(
                "select status,after_sale_status from mobile_order where order_id='F3002'"));
        assertNotNull(jdbc.queryForObject("select refund_finish_time from mobile_order where order_id='F3001'", Object.class));
        // refund failed, not HuiFu's sign, or an error sub-code: nothing changes
        assertEquals("fail", webhook("refundCallback", "RF3003", "F"));
        // The sign is not one hfSign made, so the notice is refused.
        assertEquals("fail", call(form("refundCallback", JSONObject.of("sub_resp_code", "00000000", "req_seq_id", "RF3003", "trans_stat", "S"), "c2lnbg==")));
        // This notice is signed correctly, but its sub_resp_code differs from the one webhook
        // sends, so it is refused.
        assertEquals("fail", call(form("refundCallback", JSONObject.of("sub_resp_code", "10000000", "req_seq_id", "RF3003", "trans_stat", "S"), null)));
        assertEquals(Map.of("status", "request_refund", "after_sale_status", 1), jdbc.queryForMap(
                "select status,after_sale_status from mobile_order where order_id='F3003'"));
    }

    private Map<String, Object> order(int userId, int type) {
        // queryForMap throws unless exactly one row matches, so a second order of the same type
        // for the user breaks the caller.
        return jdbc.queryForMap("select * from mobile_order where mobile_user_id=? and order_type=?", userId, type);
    }

    private String webhook(String route, Object reqSeqId, String transStat) throws Exception {
        // The notice is always correctly signed (sign null) and uses the sub_resp_code the
        // accepted cases use; only the route, the request id and trans_stat change.
        return call(form(route, JSONObject.of("sub_resp_code", "00000000", "req_seq_id", reqSeqId, "trans_stat", transStat), null));
    }

    /** HuiFu's notice: a form post, resp_data holding the JSON, signed with the test HuiFu key unless a sign is given. */
    private org.springframework.test.web.servlet.RequestBuilder form(String route, JSONObject respData, String sign) throws Exception {
        // The sign is computed over respData.toString(), the same string that is sent as
        // resp_data, so the signed text and the posted text are identical.
        return post("/hf/webhook/" + route).contentType("application/x-www-form-urlencoded").param("resp_code", "00000000")
                .param("resp_desc", "成功").param("sign", sign != null ? sign : hfSign(respData.toString())).param("resp_data", respData.toString());
    }

    /** HuiFu's signature over resp_data, with stubs/cert/huifu_key.pem (its public key is HuiFu's in stubs/stand-in.yml). */
    static String hfSign(String respData) throws Exception {
        // The regex strips the PEM BEGIN/END lines and all whitespace, so only the base64 key body
        // reaches HuifuSignUtil.sign.
        return cn.draravik.huifupay.utils.HuifuSignUtil.sign(respData,
                Files.readString(Path.of("stubs/cert/huifu_key.pem")).replaceAll("-----[A-Z ]+-----|\\s", ""));
    }
}
