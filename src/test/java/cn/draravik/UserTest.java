/*
 * Checks the user-centre endpoints: free trial, profile and identity type, diagnosis save with a
 * photo count, addresses with one default, refund requests, scan prices, and balance with recharge
 * packages. Each test signs in with token(phone), seeds rows through jdbc or ins, calls the
 * endpoint and checks both the JSON code and the database or Redis state. Ownership checks sign in
 * a second phone and expect 403 or 500 with the data unchanged. The helpers below only wrap
 * JdbcTemplate and MockMvc calls.
 */
package cn.draravik;

import cn.draravik.entity.po.MobileAppUser;

import cn.hutool.extra.qrcode.QrCodeUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J7-J13: the user's free trial, identity, questionnaire, addresses, refunds, prices and balance. */
class UserTest extends ApiTestBase {

    private Integer userId(String phone) {
        return jdbc.queryForObject("SELECT id FROM mobile_app_user WHERE phone_number = ?", Integer.class, phone);
    }

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /**
     * Takes params as alternating name and value. An odd count makes params[i + 1] throw
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    private JSONObject postForm(String url, String token, String... params) throws Exception {
        var request = auth(post(url), token);
        for (int i = 0; i < params.length; i += 2) request.param(params[i], params[i + 1]);
        return json(call(request));
    }

    @Test
    void j7_freeTrialOnlyOnce() throws Exception {
        String phone = "13800010107";
        String token = token(phone);
        Integer id = userId(phone);
        byte[] png = mvc.perform(getAuth("/applet/user/freeTrialQRcode", token)).andReturn().getResponse().getContentAsByteArray();
        // The QR code decodes to "hello,userId=" followed by the caller's id.
        assertEquals("hello,userId=" + id, QrCodeUtil.decode(new ByteArrayInputStream(png)));

        // free_trial is set directly, after which checkFreeTrial reports flag 0 and firstTrial 1.
        jdbc.update("UPDATE mobile_app_user SET free_trial = 1 WHERE id = ?", id);
        JSONObject data = json(call(getAuth("/applet/user/checkFreeTrial", token))).getJSONObject("data");
        assertEquals(0, data.getIntValue("flag"));
        assertEquals(1, data.getIntValue("firstTrial"));

        // An empty JSON body is enough to save, after which flag becomes 1.
        assertEquals(200, json(call(postJson("/applet/user/saveFreeTrialInfo", token, "{}"))).getIntValue("code"));
        assertEquals(1, json(call(getAuth("/applet/user/checkFreeTrial", token))).getJSONObject("data").getIntValue("flag"));
        // a second save is refused
        assertEquals(500, json(call(postJson("/applet/user/saveFreeTrialInfo", token, "{}"))).getIntValue("code"));
        // The refused second save left exactly one row.
        assertEquals(1, count("SELECT COUNT(*) FROM user_free_trial_info WHERE user_id = ?", id));
    }

    @Test
    void j8_profileAndIdentity() throws Exception {
        String phone = "13800010108";
        String token = token(phone);
        Integer id = userId(phone);
        String typeSql = "SELECT user_type FROM mobile_app_user WHERE id = ?";

        // own profile only; the type is not changed here
        String type0 = jdbc.queryForObject(typeSql, String.class, id);
        assertEquals(200, json(call(postJson("/applet/user/editUserInfo", token, Map.of("nickname", "h1n", "gender", "F", "userType", "P")))).getIntValue("code"));
        assertEquals(Map.of("nickname", "h1n", "gender", "F"), jdbc.queryForMap("SELECT nickname, gender FROM mobile_app_user WHERE id = ?", id));
        assertEquals(type0, jdbc.queryForObject(typeSql, String.class, id));
        // Editing another id is refused with 403.
        assertEquals(403, json(call(postJson("/applet/user/editUserInfo", token, Map.of("id", id + 100000, "nickname", "x")))).getIntValue("code"));

        // The type is 0 until a jk_physio row carries the same phone as physio_tel, and then it is
        // 1.
        assertEquals(0, json(call(getAuth("/applet/user/getUserIdType", token))).getIntValue("data"));
        jdbc.update("INSERT INTO jk_physio (physio_name, physio_tel) VALUES ('h1physio', ?)", phone);
        assertEquals(1, json(call(getAuth("/applet/user/getUserIdType", token))).getIntValue("data"));

        for (String type : new String[]{"P", "C"}) {
            assertEquals(200, postForm("/applet/user/switchIdType", token, "type", type).getIntValue("code"));
            assertEquals(type, jdbc.queryForObject(typeSql, String.class, id));
            // A switch updates both the database row and the cached user in Redis, so later
            // requests see the new type.
            assertEquals(type, ((MobileAppUser) redis.opsForValue().get("jk-applet-" + phone)).getUserType());
        }
        // An unknown type is refused, and both the database and the cache keep C.
        assertEquals(500, postForm("/applet/user/switchIdType", token, "type", "X").getIntValue("code"));
        assertEquals("C", jdbc.queryForObject(typeSql, String.class, id));
        assertEquals("C", ((MobileAppUser) redis.opsForValue().get("jk-applet-" + phone)).getUserType());
        // a switch keeps the profile edited since the login
        String again = token(phone);
        call(postJson("/applet/user/editUserInfo", again, Map.of("nickname", "h2n")));
        // The switch runs after an edit made with a fresh token.
        assertEquals(200, postForm("/applet/user/switchIdType", again, "type", "P").getIntValue("code"));
        // The nickname saved by that edit survives the switch.
        assertEquals(Map.of("nickname", "h2n", "user_type", "P"), jdbc.queryForMap("SELECT nickname, user_type FROM mobile_app_user WHERE id = ?", id));
    }

    @Test
    void j9_rememberDiaPhotoCount() throws Exception {
        String token = token("13800010109");
        Integer id = userId("13800010109");
        Map<String, Object> vo = Map.of("report", "h1 report", "age", 40, "gender", "M", "height", "170", "weight", "60",
                "painNumber", "1,13", "code1", "000", "code2", "000");
        // The report is stored as symptom, together with age and pain_number, and the answer is 1
        // photo.
        assertEquals(1, json(call(postJson("/applet/user/rememberDia", token, vo))).getIntValue("data"));
        assertEquals(Map.of("symptom", "h1 report", "age", 40, "pain_number", "1,13"),
                jdbc.queryForMap("SELECT symptom, age, pain_number FROM mobile_app_user WHERE id = ?", id));

        // one area outside the list, a code not "000": two photos
        String[][] twos = {{"1,3", "000", "000"}, {"3", "000", "000"}, {"2", "000", "001"}, {"1,2", "001", "000"}};
        // Cases: "1,3" and "3" include area 3; "2" has code2 001; "1,2" has code1 001. Each
        // expects 2, and c[0] names the failing case.
        for (String[] c : twos) {
            JSONObject body = new JSONObject(vo);
            body.put("painNumber", c[0]); body.put("code1", c[1]); body.put("code2", c[2]);
            assertEquals(2, json(call(postJson("/applet/user/rememberDia", token, body))).getIntValue("data"), c[0]);
        }
        // A body with only painNumber 12 and both codes "000" still gives 1.
        assertEquals(1, json(call(postJson("/applet/user/rememberDia", token, Map.of("painNumber", "12", "code1", "000", "code2", "000")))).getIntValue("data"));
    }

    @Test
    void j10_addressesOneDefault() throws Exception {
        String phone = "13800010110";
        String token = token(phone);
        Integer id = userId(phone);
        String url = "/applet/user/addOrUpdateAddress";
        // the first address becomes the default even if not asked
        int a1 = Integer.parseInt(call(postJson(url, token, Map.of("mobileUserId", id, "defaultAddr", 1,
                "recipientName", "张三", "recipientPhone", "13900000000", "receivingAddress", "北京市1号"))));
        // The response body is the address id as plain text. In default_addr, 0 marks the default:
        // a2 asks for it with 0, and a3 sends 1.
        int a2 = Integer.parseInt(call(postJson(url, token, Map.of("mobileUserId", id, "defaultAddr", 0))));
        int a3 = Integer.parseInt(call(postJson(url, token, Map.of("mobileUserId", id, "defaultAddr", 1))));
        String defaults = "SELECT address_id FROM mobile_user_address WHERE mobile_user_id = ? AND default_addr = 0";
        // Only a2 is default after a3 was added, so a new address asking for default takes the
        // mark.
        assertEquals(List.of(a2), jdbc.queryForList(defaults, Integer.class, id));
        // making an existing one default moves the mark
        assertEquals(a1, Integer.parseInt(call(postJson(url, token, Map.of("addressId", a1, "mobileUserId", id, "defaultAddr", 0)))));
        // Updating a1 with 0 moves the mark to it, and a2 loses it.
        assertEquals(List.of(a1), jdbc.queryForList(defaults, Integer.class, id));
        // an update without the default flag leaves the mark alone
        assertEquals(a3, Integer.parseInt(call(postJson(url, token, Map.of("addressId", a3, "mobileUserId", id)))));
        // a3's update without defaultAddr leaves a1 as the only default.
        assertEquals(List.of(a1), jdbc.queryForList(defaults, Integer.class, id));
        // someone else's address is refused, even with one's own user id
        assertEquals(403, json(call(postJson(url, token("13800010111"), Map.of("addressId", a2,
                "mobileUserId", userId("13800010111"), "defaultAddr", 1)))).getIntValue("code"));
        // a2 still belongs to the first user after the refused update.
        assertEquals(1, count("SELECT COUNT(*) FROM mobile_user_address WHERE address_id = ? AND mobile_user_id = ?", a2, id));
        // someone else's user id is refused
        assertEquals(403, json(call(postJson(url, token, Map.of("mobileUserId", id + 100000, "defaultAddr", 1)))).getIntValue("code"));

        JSONArray addresses = JSONArray.parseArray(call(getAuth("/applet/user/addresses", token)));
        // All three addresses are listed, and a1 keeps the recipient fields given at creation.
        assertEquals(3, addresses.size());
        assertTrue(addresses.stream().anyMatch(o -> ((JSONObject) o).getIntValue("addressId") == a1
                && "张三".equals(((JSONObject) o).getString("recipientName"))
                && "13900000000".equals(((JSONObject) o).getString("recipientPhone"))
                && "北京市1号".equals(((JSONObject) o).getString("receivingAddress"))));
        // Deleting answers "1" and removes the row.
        assertEquals("1", call(auth(post("/applet/user/deleteAddr"), token).param("addressId", "" + a3)));
        assertEquals(0, count("SELECT COUNT(*) FROM mobile_user_address WHERE address_id = ?", a3));
        // Deleting the same id again is refused with 500.
        assertEquals(500, postForm("/applet/user/deleteAddr", token, "addressId", "" + a3).getIntValue("code"));
        // another user cannot delete it
        assertEquals(403, postForm("/applet/user/deleteAddr", token("13800010111"), "addressId", "" + a2).getIntValue("code"));
        // The other user's refused delete left a2 in place.
        assertEquals(1, count("SELECT COUNT(*) FROM mobile_user_address WHERE address_id = ?", a2));
    }

    @Test
    void j11_refundRequest() throws Exception {
        String phone = "13800010112";
        String token = token(phone);
        // A 'paid' order belonging to this user is inserted to request a refund on.
        jdbc.update("INSERT INTO mobile_order (order_id, mobile_user_id, status) VALUES ('H1REFUND1', ?, 'paid')", userId(phone));
        // A refund request answers "1" and stores the reason, tracking number, after-sale status 1
        // and a request time.
        assertEquals("1", call(postJson("/applet/user/applyRefund", token,
                Map.of("orderId", "H1REFUND1", "refundReason", "broken", "refundTrackingNumber", "SF1", "afterSaleStatus", 1))));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM mobile_order WHERE order_id = 'H1REFUND1'");
        assertEquals("broken", row.get("refund_reason"));
        assertEquals("SF1", row.get("refund_tracking_number"));
        assertEquals(1, row.get("after_sale_status"));
        assertNotNull(row.get("apply_refund_time"));
        // the request cannot mark the refund done
        assertEquals(500, json(call(postJson("/applet/user/applyRefund", token, Map.of("orderId", "H1REFUND1", "afterSaleStatus", 3)))).getIntValue("code"));
        // The refused status-3 request left after_sale_status at 1.
        assertEquals(1, count("SELECT after_sale_status FROM mobile_order WHERE order_id = 'H1REFUND1'"));

        // refundReason takes form parameters and overwrites the stored reason.
        assertEquals("1", call(auth(post("/applet/user/refundReason"), token).param("orderId", "H1REFUND1").param("reason", "late")));
        assertEquals("late", jdbc.queryForObject("SELECT refund_reason FROM mobile_order WHERE order_id = 'H1REFUND1'", String.class));

        // not the owner, or no such order: refused, unchanged
        String other = token("13800010113");
        // Another user gets 500 on both refund endpoints, and so does an order id that does not
        // exist.
        assertEquals(500, postForm("/applet/user/refundReason", other, "orderId", "H1REFUND1", "reason", "x").getIntValue("code"));
        assertEquals(500, json(call(postJson("/applet/user/applyRefund", other, Map.of("orderId", "H1REFUND1")))).getIntValue("code"));
        assertEquals(500, json(call(postJson("/applet/user/applyRefund", token, Map.of("orderId", "H1NONE")))).getIntValue("code"));
        // The reason set by the owner is still in place.
        assertEquals("late", jdbc.queryForObject("SELECT refund_reason FROM mobile_order WHERE order_id = 'H1REFUND1'", String.class));
    }

    @Test
    void j12_grfPrices() throws Exception {
        String phone = "13800010114";
        String token = token(phone);
        jdbc.update("INSERT INTO sys_dict (dict_type, dict_value) VALUES ('grf', '19.9')");
        jdbc.update("INSERT INTO grf_pj (price) VALUES (59.00)");
        // MAX(id) picks the package row inserted by this run, even if earlier runs left rows with
        // the same price.
        Integer pj = jdbc.queryForObject("SELECT MAX(id) FROM grf_pj WHERE price = 59.00", Integer.class);

        // Without a paid scan order, the price comes from the grf dict value.
        assertEquals("19.9", json(call(getAuth("/applet/user/getGrfScanPrice", token))).getString("data"));
        // after a paid scan order: the chosen package's price; without a choice refused
        jdbc.update("INSERT INTO mobile_order (order_id, mobile_user_id, status, order_type) VALUES ('H1GRF1', ?, 'paid', 1)", userId(phone));
        // After a paid order_type 1 order, a call without a package id is refused.
        assertEquals(500, json(call(getAuth("/applet/user/getGrfScanPrice", token))).getIntValue("code"));
        // With the id of the 59.00 package, that package's price is returned.
        assertEquals("59.00", json(call(getAuth("/applet/user/getGrfScanPrice", token).param("id", "" + pj))).getString("data"));

        JSONArray list = JSONArray.parseArray(call(getAuth("/applet/user/getGrfPrice", token)));
        // compareTo ignores scale, so 59 equals the stored 59.00.
        assertTrue(list.stream().anyMatch(o -> pj.equals(((JSONObject) o).getInteger("id"))
                && new BigDecimal("59").compareTo(((JSONObject) o).getBigDecimal("price")) == 0));
    }

    @Test
    void j13_balanceAndRechargePackages() throws Exception {
        String phone = "13800010115";
        String token = token(phone);
        // Without an account row, accountBalance is absent or null.
        assertNull(json(call(getAuth("/applet/user/getAccountBalance", token))).get("accountBalance"));
        jdbc.update("INSERT INTO mobile_app_user_account (mobile_user_id, account_balance) VALUES (?, 12.50)", userId(phone));
        // The balance is compared with compareTo, so scale does not matter.
        assertEquals(0, new BigDecimal("12.50").compareTo(json(call(getAuth("/applet/user/getAccountBalance", token))).getBigDecimal("accountBalance")));

        int pkg = ins("INSERT INTO recharge_package (recharge_price, gift_amount) VALUES (100.00, 20.00)");
        // The new package is listed with its recharge price of 100 and gift amount of 20, both
        // compared by value.
        assertTrue(JSONArray.parseArray(call(getAuth("/applet/user/getVipRechargePackage", token)))
                .stream().anyMatch(o -> pkg == ((JSONObject) o).getIntValue("id")
                        && new BigDecimal("100").compareTo(((JSONObject) o).getBigDecimal("rechargePrice")) == 0
                        && new BigDecimal("20").compareTo(((JSONObject) o).getBigDecimal("giftAmount")) == 0));
    }
}
