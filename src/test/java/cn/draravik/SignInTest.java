/*
 * Checks sign-in and session handling: openid from a code, phone-code login, one-click login, the
 * QR image, editing the current user, logout, and dictionary and device upkeep. A login leaves a
 * MobileAppUser in Redis under "jk-applet-" plus the phone. The interceptor accepts a request only
 * with a valid JWT whose login is still cached there. The tests read and seed Redis and the
 * database directly to check these side effects.
 */
package cn.draravik;

import cn.draravik.controller.WxAppletLoginController;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.utils.JwtUtil;

import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J1-J6: sign-in, the login interceptor, QR code, current user, dictionary upkeep. */
class SignInTest extends ApiTestBase {

    /**
     * Injected so that test() can be called directly, without an endpoint.
     */
    @Resource
    private WxAppletLoginController loginController;

    /**
     * Used to work out the openid and phone number the login endpoints are expected to produce
     * from a code.
     */
    private static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    private Integer userId(String phone) {
        return jdbc.queryForObject("SELECT id FROM mobile_app_user WHERE phone_number = ?", Integer.class, phone);
    }

    @Test
    void j1_codeGivesOpenid() throws Exception {
        JSONObject res = json(call(get("/applet/login").param("code", "h1-code")));
        // The expected openid is "o" followed by the first 27 hex digits of the code's SHA-256, 28
        // characters in all.
        assertEquals("o" + HexFormat.of().formatHex(sha256("h1-code")).substring(0, 27), res.getString("openid"));
        // WeChat refuses an empty code: the error comes back, no openid
        res = json(call(get("/applet/login").param("code", "")));
        assertEquals(500, res.getIntValue("code"));
        assertNull(res.get("openid"));
    }

    @Test
    void j2_phoneLoginCachesUserAndInterceptorGuards() throws Exception {
        String phone = "13800010001";
        assertEquals(200, json(call(post("/applet/sendPhoneCode").param("phoneNumber", phone))).getIntValue("code"));
        // The sent code is kept in Redis under the bare phone number.
        String code = (String) redis.opsForValue().get(phone);
        assertTrue(code.matches("\\d{6}"), code);

        // prod: a wrong code is refused, no user is made
        JSONObject bad = json(call(post("/applet/loginByPhone").param("phoneNumber", phone)
                .param("code", code.equals("000000") ? "111111" : "000000").param("openid", "oh1")));
        // The wrong code is chosen to differ from the real one: 111111 if the real one happens to
        // be 000000, otherwise 000000.
        assertEquals(500, bad.getIntValue("code"));
        // The refused login created no user row.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM mobile_app_user WHERE phone_number = ?", Integer.class, phone));

        JSONObject user = json(call(post("/applet/loginByPhone").param("phoneNumber", phone)
                .param("code", code).param("openid", "oh1")));
        String token = user.getString("token");
        // The token's plaintext is the phone number.
        assertEquals(phone, JwtUtil.parsePlaintext(token));
        assertEquals(userId(phone), user.getInteger("id"));
        assertEquals("oh1", jdbc.queryForObject("SELECT openid FROM mobile_app_user WHERE phone_number = ?", String.class, phone));
        // A successful login caches the user under "jk-applet-" plus the phone.
        MobileAppUser cached = (MobileAppUser) redis.opsForValue().get("jk-applet-" + phone);
        assertEquals(userId(phone), cached.getId());
        // The code key is deleted after use, so the code cannot be used twice.
        assertNull(redis.opsForValue().get(phone), "the code is used up");

        // the token passes the interceptor
        assertEquals(phone, json(call(getAuth("/applet/getCurrentUser", token))).getString("phoneNumber"));
        // no token: 400; a token whose login is not cached, or a forged one: 401
        assertEquals(400, json(call(get("/applet/getCurrentUser"))).getIntValue("code"));
        // This JWT is valid but its phone has no cached login, so it is refused.
        assertEquals(401, json(call(getAuth("/applet/getCurrentUser", JwtUtil.generateToken("13800010002")))).getIntValue("code"));
        // Appending a character breaks the token, so it is refused as well.
        assertEquals(401, json(call(getAuth("/applet/getCurrentUser", token + "x"))).getIntValue("code"));
    }

    @Test
    void j3_oneClickLoginRefreshesExpiredToken() throws Exception {
        String wxCode = "h1-oneclick";
        // Expected phone: SHA-256 of the code read as an unsigned number, taken mod 10^9 and
        // zero-padded to nine digits after "13", giving 11 digits.
        String phone = "13" + String.format("%09d", new BigInteger(1, sha256(wxCode)).mod(BigInteger.valueOf(1_000_000_000L)));
        redis.opsForValue().set("access_token", "h1-stale-token");

        // No token is sent; this login endpoint is open.
        JSONObject user = json(call(postJson("/applet/oneClickLogin", null, Map.of("code", wxCode, "openid", "oh1click"))));
        assertEquals(phone, user.getString("phoneNumber"));
        assertEquals(phone, JwtUtil.parsePlaintext(user.getString("token")));
        assertNotEquals("h1-stale-token", redis.opsForValue().get("access_token"));
        assertEquals("oh1click", jdbc.queryForObject("SELECT openid FROM mobile_app_user WHERE phone_number = ?", String.class, phone));
        // One-click login caches the user just as phone login does.
        assertEquals(userId(phone), ((MobileAppUser) redis.opsForValue().get("jk-applet-" + phone)).getId());

        // another WeChat error (no code) is refused
        assertEquals(500, json(call(postJson("/applet/oneClickLogin", null, Map.of("openid", "oh1click")))).getIntValue("code"));
    }

    @Test
    void j4_appletQrCodeImage() throws Exception {
        // The QR endpoint needs no token, and its body is read as image bytes.
        byte[] png = mvc.perform(get("/applet/getAppletQrCode")).andReturn().getResponse().getContentAsByteArray();
        // ImageIO.read returns null for bytes it cannot decode, which would fail this check before
        // the width is compared.
        assertEquals(128, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
    }

    @Test
    void j5_currentUserEditAndLogout() throws Exception {
        String phone = "13800010005";
        String token = token(phone);
        Integer id = userId(phone);
        // editWxUser answers "1" when editing the caller's own id.
        assertEquals("1", call(postJson("/applet/editWxUser", token, Map.of("id", id, "nickname", "h1nick", "avatar", "h1.png"))));
        assertEquals(Map.of("nickname", "h1nick", "avatar", "h1.png"),
                jdbc.queryForMap("SELECT nickname, avatar FROM mobile_app_user WHERE id = ?", id));
        int other = ins("INSERT INTO mobile_app_user (phone_number, openid) VALUES ('13800010007', 'o13800010007')");
        call(postJson("/applet/editWxUser", token, Map.of("id", other, "nickname", "h1other", "avatar", "o.png")));
        // Sending another user's id leaves that user's nickname null.
        assertNull(jdbc.queryForObject("SELECT nickname FROM mobile_app_user WHERE id = ?", String.class, other), "another user's profile");

        assertEquals(id, json(call(getAuth("/applet/getCurrentUser", token))).getInteger("id"));
        assertEquals(200, json(call(getAuth("/applet/logout", token))).getIntValue("code"));
        // Logout removes the cached user.
        assertNull(redis.opsForValue().get("jk-applet-" + phone));
        // The JWT itself is still valid, but without the cache entry it is refused.
        assertEquals(401, json(call(getAuth("/applet/getCurrentUser", token))).getIntValue("code"));
    }

    @Test
    void j6_dictUpkeepAndDeviceCopy() throws Exception {
        jdbc.update("INSERT INTO sys_dict (dict_type, dict_value) VALUES ('h1type', 'a')");
        // The dict_code is looked up by the unique test type h1type.
        Integer dictCode = jdbc.queryForObject("SELECT dict_code FROM sys_dict WHERE dict_type = 'h1type'", Integer.class);
        String sql = "SELECT dict_value FROM sys_dict WHERE dict_code = ?";

        // test/one needs no token and sets the value for the given dictCode.
        assertEquals("success", call(get("/applet/test/one").param("dictCode", "" + dictCode).param("dictValue", "b")));
        assertEquals("b", jdbc.queryForObject(sql, String.class, dictCode));
        // Without a dictCode it answers "fail" and changes nothing.
        assertEquals("fail", call(get("/applet/test/one").param("dictValue", "x")));
        assertEquals("b", jdbc.queryForObject(sql, String.class, dictCode));

        // modifyDict requires a token; only the stored value is checked.
        call(getAuth("/applet/modifyDict", token("13800010006")).param("dictCode", "" + dictCode).param("dictValue", "c"));
        assertEquals("c", jdbc.queryForObject(sql, String.class, dictCode));

        jdbc.update("INSERT INTO ynzk_system_device (muid, serial) VALUES ('h1mu1', 'H1SER1'), ('h1mu2', 'H1SER2')");
        // test() copies ynzk_system_device rows into device, with serial becoming device_id and
        // muid kept, and returns true.
        assertTrue(loginController.test());
        assertEquals("h1mu1", jdbc.queryForObject("SELECT muid FROM device WHERE device_id = 'H1SER1'", String.class));
        assertEquals("h1mu2", jdbc.queryForObject("SELECT muid FROM device WHERE device_id = 'H1SER2'", String.class));
        // The scan page redirects to the H5 page and passes the deviceId on.
        assertEquals("/h5/hello.html?deviceId=H1SER1", mvc.perform(get("/h5/scan/toPayPage").param("deviceId", "H1SER1")).andReturn().getResponse().getRedirectedUrl());
    }
}
