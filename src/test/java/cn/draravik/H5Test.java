/*
 * Integration tests for the H5 pages: listing a user's combos on a device after an SMS code,
 * writing an order off, redirects after a device scan, and a schedule-template seed. The helpers
 * insert a mobile_app_user, a device with one combo, and orders that point at that combo. sendCode
 * calls the SMS endpoint and reads the code back from the Redis key h5:<phone>. getCombos uses
 * that code up and returns a token in its Authorization header. writeOff needs that token in a
 * Token header, so sendCode, getCombos and writeOff have to run in that order.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

class H5Test extends ApiTestBase {

    /**
     * Seeds a user with openid o+phone, a device with force_pay 0, operating_status 1 and the
     * given treat_status, and one combo at 9.90 named 套餐+deviceId. The user's id is looked up by
     * phone, so each phone must be new.
     */
    private int userAndDevice(String phone, String deviceId, int treatStatus) {
        jdbc.update("INSERT INTO mobile_app_user (phone_number, openid) VALUES (?, ?)", phone, "o" + phone);
        jdbc.update("INSERT INTO device (device_id, force_pay, treat_status, operating_status) VALUES (?, 0, ?, 1)", deviceId, treatStatus);
        jdbc.update("INSERT INTO combo (device_id, combo_name, combo_price) VALUES (?, ?, 9.90)", deviceId, "套餐" + deviceId);
        return jdbc.queryForObject("SELECT id FROM mobile_app_user WHERE phone_number = ?", Integer.class, phone);
    }

    private void order(String orderId, int userId, String deviceId, String status) {
        // INSERT…SELECT takes combo_id from the device's combo: if the device has no combo no
        // order is inserted, and if it has several combos one order is inserted per combo.
        jdbc.update("INSERT INTO mobile_order (order_id, mobile_user_id, device_id, status, combo_id) "
                + "SELECT ?, ?, ?, ?, id FROM combo WHERE device_id = ?", orderId, userId, deviceId, status, deviceId);
    }

    private String sendCode(String phone) throws Exception {
        assertEquals(200, json(call(get("/h5/sendPhoneCode").param("phoneNumber", phone))).getIntValue("code"));
        // Reads the code the endpoint stored under h5:<phone>; the result is null if no code was
        // kept.
        return (String) redis.opsForValue().get("h5:" + phone);
    }

    private MockHttpServletResponse combos(String phone, String deviceId, String code) throws Exception {
        // Returns the raw response because success carries a JSON array plus a header, while a
        // failure carries an object with a message.
        return mvc.perform(get("/h5/getCombos").param("deviceId", deviceId).param("phoneNumber", phone)
                .param("code", code)).andReturn().getResponse();
    }

    private String writeOff(String orderId, String token) throws Exception {
        // A null token sends no Token header at all, which is the first refusal case.
        return call(token == null ? get("/h5/writeOff").param("orderId", orderId)
                : get("/h5/writeOff").param("orderId", orderId).header("Token", token));
    }

    private String message(String body) {
        return json(body).getString("message");
    }

    @Test
    void j34_verifyAndWriteOffCombo() throws Exception {
        String phone = "13800040001", dev = "D4-1";
        int userId = userAndDevice(phone, dev, 0);
        // Three statuses: the listing is expected to include the unverified and paid orders but
        // not the verified one.
        order("O4-1", userId, dev, "unverified");
        order("O4-2", userId, dev, "paid");
        order("O4-3", userId, dev, "verified");

        String code = sendCode(phone);
        assertTrue(code.matches("\\d{6}"));
        MockHttpServletResponse res = combos(phone, dev, code);
        JSONArray list = JSON.parseArray(res.getContentAsString(UTF_8));
        // The ids are sorted before comparing, so the endpoint's ordering is not part of the
        // check.
        assertEquals(List.of("O4-1", "O4-2"), list.stream().map(o -> ((JSONObject) o).getString("orderId")).sorted().toList());
        assertEquals("套餐D4-1", list.getJSONObject(0).getString("comboName"));
        String token = res.getHeader("Authorization");
        assertNotNull(token);
        // The token must not be the phone itself; j34_refusals also shows that a plain phone
        // number is refused.
        assertNotEquals(phone, token);
        assertNull(redis.opsForValue().get("h5:" + phone), "the code is used up");

        // On success writeOff answers with the plain string 1.
        assertEquals("1", writeOff("O4-1", token));
        assertEquals("verified", jdbc.queryForObject("SELECT status FROM mobile_order WHERE order_id = 'O4-1'", String.class));
        // The write-off marks the device as in use by moving treat_status from 0 to 1, which is
        // the state j34_refusals seeds to get its in-use refusal.
        assertEquals(1, jdbc.queryForObject("SELECT treat_status FROM device WHERE device_id = ?", Integer.class, dev));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM user_device_treat_record WHERE device_id = ? AND user_id = ? AND create_time IS NOT NULL",
                Integer.class, dev, userId));
        // The Redis key device:<id> now holds the id of the user on the device.
        assertEquals(userId, redis.opsForValue().get("device:" + dev));
    }

    @Test
    void j34_refusals() throws Exception {
        String phone = "13800040002", dev = "D4-2";
        // treat_status 1 marks the device as in use, so writing off the unverified order must be
        // refused.
        int userId = userAndDevice(phone, dev, 1);
        order("O4-21", userId, dev, "unverified");
        order("O4-22", userId, dev, "verified");
        // A second user with a device of its own supplies another user's token and a user with no
        // order on D4-2.
        userAndDevice("13800040003", "D4-3", 0);

        // A wrong code before any code has been sent.
        assertEquals("验证码错误", message(combos(phone, dev, "000000x").getContentAsString(UTF_8)));
        String code = sendCode(phone);
        assertEquals("验证码错误", message(combos(phone, dev, "x" + code).getContentAsString(UTF_8)));
        // The right code, which is then used up; each later combos call fetches a new one.
        String token = combos(phone, dev, code).getHeader("Authorization");
        String other = combosToken("13800040003", "D4-3");
        // A real user with a valid code but no order on D4-2.
        assertEquals("抱歉，您在此设备上没有购买套餐", message(combos("13800040003", dev, sendCode("13800040003")).getContentAsString(UTF_8)));
        // A phone number with no mobile_app_user row.
        assertEquals("您不是示例健康微信小程序的用户", message(combos("13800040009", dev, sendCode("13800040009")).getContentAsString(UTF_8)));
        // the SMS service refuses a bad number: failure and no code kept
        assertEquals(500, json(call(get("/h5/sendPhoneCode").param("phoneNumber", "123"))).getIntValue("code"));
        // After the failure no code may be left under h5:123.
        assertNull(redis.opsForValue().get("h5:123"));

        assertEquals("No permission", message(writeOff("O4-21", null)));
        assertEquals("No permission", message(writeOff("O4-21", other)), "another user's token");
        assertEquals("No permission", message(writeOff("O4-21", phone)), "a plain phone number");
        // The token is valid, but the device is in use.
        assertEquals("此设备正在被使用，等待使用完再进行核销！", message(writeOff("O4-21", token)));
        assertEquals("该套餐已核销过了！", message(writeOff("O4-22", token)));
        // Both refusals leave the order unverified and no treat record written.
        assertEquals("unverified", jdbc.queryForObject("SELECT status FROM mobile_order WHERE order_id = 'O4-21'", String.class));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM user_device_treat_record WHERE user_id = ?", Integer.class, userId));
    }

    private String combosToken(String phone, String dev) throws Exception {
        // Gives the user a paid order on the device first, because getCombos refuses a user with
        // no order there; O4-+phone keeps the order id unique per phone.
        int userId = jdbc.queryForObject("SELECT id FROM mobile_app_user WHERE phone_number = ?", Integer.class, phone);
        order("O4-" + phone, userId, dev, "paid");
        return combos(phone, dev, sendCode(phone)).getHeader("Authorization");
    }

    @Test
    void j35_powerOnScanRedirects() throws Exception {
        // P4-1 forces payment, P4-2 does not, and P4-9 has no row at all.
        jdbc.update("INSERT INTO device (device_id, force_pay) VALUES ('P4-1', 1), ('P4-2', 0)");
        assertEquals("/h5/pay.html?deviceId=P4-1", mvc.perform(get("/h5/scan/toPayPage").param("deviceId", "P4-1")).andReturn().getResponse().getRedirectedUrl());
        assertEquals("/h5/hello.html?deviceId=P4-2", mvc.perform(get("/h5/scan/toPayPage").param("deviceId", "P4-2")).andReturn().getResponse().getRedirectedUrl());
        // An unknown device goes to the hello page, the same as one that does not force payment.
        assertEquals("/h5/hello.html?deviceId=P4-9", mvc.perform(get("/h5/scan/toPayPage").param("deviceId", "P4-9")).andReturn().getResponse().getRedirectedUrl());
        assertTrue(call(get("/h5/pay.html")).contains("设备支付"));
        assertTrue(call(get("/h5/hello.html")).contains("欢迎使用"));
    }

    @Test
    void j36_addDataWritesScheduleTemplate() throws Exception {
        // The highest id before the call limits the readback to rows this call adds; COALESCE
        // starts from 0 on an empty table.
        int before = jdbc.queryForObject("SELECT COALESCE(MAX(id), 0) FROM physio_schedules", Integer.class);
        assertEquals("1", call(get("/h5/addData")));
        // Seven slots, three M and four A, each expected with physio 8, max_bookings 1 and active
        // 1, in insertion order.
        assertEquals(List.of("M1/8/1/1", "M2/8/1/1", "M3/8/1/1", "A1/8/1/1", "A2/8/1/1", "A3/8/1/1", "A4/8/1/1"),
                jdbc.queryForList("SELECT CONCAT_WS('/', time_slot_code, physio_id, max_bookings, active) FROM physio_schedules WHERE id > ? ORDER BY id",
                        String.class, before));
    }
}
