/*
 * Supplies the access token, cached in Redis under WxConstant.WX_ACCESS_TOKEN. getAccessToken
 * returns the cached value. When that value is blank, it calls refreshToken, which posts
 * grant_type client_credential with the app id and secret to WxConstant.GET_ACCESS_TOKEN_URL and
 * stores the returned access_token. getAccessToken then reads the cache again. A response that
 * cannot be parsed surfaces as a ServiceException.
 */
package cn.draravik.service;

import cn.draravik.constant.WxConstant;
import cn.draravik.exception.ServiceException;
import cn.draravik.utils.HttpUtil;

import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class WxAuthService {

    private static final Logger log = LoggerFactory.getLogger(WxAuthService.class);

    @Value("${wx.appid}")
    private String appid;

    @Value("${wx.secret}")
    private String secret;

    @SuppressWarnings("all")
    @Autowired
    @Qualifier("kryoRedisTemplate")
    private RedisTemplate redisTemplate;

    /**
     * Token 刷新
     * 调用微信 stable_token 接口获取 access_token，并写入缓存（固定缓存 5400 秒）。
     */
    private void refreshToken() {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "client_credential");
        params.put("appid", appid);
        params.put("secret", secret);

        String result = HttpUtil.doPost(WxConstant.GET_ACCESS_TOKEN_URL, null, params);
        log.info("wx获取access_token返回数据：{}", result);

        try {
            JSONObject getTokenRes = JSONObject.parseObject(result);
            String access_token = (String) getTokenRes.get("access_token");
            // A missing or non-integer expires_in throws here or on the next line, and the catch
            // turns it into a ServiceException before anything is cached.
            Integer expires_in = (Integer) getTokenRes.get("expires_in");
            long exp = System.currentTimeMillis() / 1000 + expires_in;
            redisTemplate.opsForValue().set(WxConstant.WX_ACCESS_TOKEN, access_token, 5400L, TimeUnit.SECONDS);

        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException("获取微信token失败");
        }
    }

    public String getAccessToken() {
        //token存在且没过期 - 直接取
        String accessToken = (String) redisTemplate.opsForValue().get(WxConstant.WX_ACCESS_TOKEN);
        // A blank value covers both a missing key and an empty cached string.
        if (StringUtils.isBlank(accessToken)) {
            refreshToken();
            // The token is read back from Redis, because refreshToken returns nothing.
            accessToken = (String) redisTemplate.opsForValue().get(WxConstant.WX_ACCESS_TOKEN);
        }
        return accessToken;
    }
}
