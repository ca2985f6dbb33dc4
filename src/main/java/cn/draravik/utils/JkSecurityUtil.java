/*
 * Resolves the current user from a login token: JwtUtil checks the token and pulls out the phone
 * number, which then keys a lookup in Redis through the Kryo-backed template. The request overload
 * only reads the login header and hands it to the token overload.
 */
package cn.draravik.utils;

import cn.draravik.constant.WxConstant;
import cn.draravik.entity.po.MobileAppUser;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * The logged-in user, cached in Redis under "jk-applet-" + phone.
 */
@Component
public class JkSecurityUtil {

    /**
     * This is static for the static lookups but is set through the instance setter, so it stays
     * null until Spring creates the bean.
     */
    private static RedisTemplate<String, Object> redisTemplate;

    @Resource(name = "kryoRedisTemplate")
    public void setRedisTemplate(RedisTemplate<String, Object> kryoRedisTemplate) {
        redisTemplate = kryoRedisTemplate;
    }

    public static MobileAppUser getCurrentUser(HttpServletRequest request) {
        return getCurrentUser(request.getHeader(WxConstant.APPLET_LOGIN_SIGN));
    }

    public static MobileAppUser getCurrentUser(String token) {
        String phone = JwtUtil.parsePlaintext(token);
        // A token that fails to verify gives a null phone; the key then ends in the text "null",
        // and no cached user means null is returned.
        return (MobileAppUser) redisTemplate.opsForValue().get(WxConstant.CACHE_TOKEN_KEY + phone);
    }
}
