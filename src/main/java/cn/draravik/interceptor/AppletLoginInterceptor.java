/*
 * Blocks a request unless its login header carries a token whose decoded phone number has a cached
 * MobileAppUser in Redis. A blank header gives code 400 and a cache miss gives code 401. In both
 * cases toRes writes a JSON ResultData body and preHandle returns false.
 */
package cn.draravik.interceptor;

import cn.draravik.constant.WxConstant;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.utils.JwtUtil;
import cn.draravik.utils.ServletUtils;

import com.alibaba.fastjson2.JSONObject;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class AppletLoginInterceptor implements HandlerInterceptor {

    @SuppressWarnings("all")
    @Autowired
    @Qualifier("kryoRedisTemplate")
    private RedisTemplate redisTemplate;


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String token = request.getHeader(WxConstant.APPLET_LOGIN_SIGN);
        if(StringUtils.isBlank(token)){
            toRes(response, 400);
            return false;
        }
        // The phone number taken from the token completes the Redis cache key below.
        String phoneNumber = JwtUtil.parsePlaintext(token);

        // Finding the cached user is the whole check; the user object is not attached to the
        // request.
        MobileAppUser wxUser = (MobileAppUser) redisTemplate.opsForValue().get(WxConstant.CACHE_TOKEN_KEY + phoneNumber);
        if(Objects.isNull(wxUser)){
            toRes(response, 401);
            return false;
        }

        return true;
    }


    private void toRes(HttpServletResponse response,Integer statusCode){
        ResultData data = new ResultData();
        // The status number goes into the body's code field, and the message is the same for both
        // failures.
        data.setCode(statusCode);
        data.setMessage("Authentication failed");
        ServletUtils.renderString(response,JSONObject.toJSONString(data));
    }

}
