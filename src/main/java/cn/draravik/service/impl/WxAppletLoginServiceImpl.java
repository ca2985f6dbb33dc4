/*
 * Turns a mini-program login code into an openid with one GET to the configured WeChat login URL,
 * using the appid and secret from WxProperties. It parses the JSON reply, fails with a
 * ServiceException on any error, and hands back only the openid.
 */
package cn.draravik.service.impl;

import cn.draravik.config.WxProperties;
import cn.draravik.constant.WxConstant;
import cn.draravik.exception.ServiceException;
import cn.draravik.service.WxAppletLoginService;

import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WxAppletLoginServiceImpl implements WxAppletLoginService {
    private static final Logger log = LoggerFactory.getLogger(WxAppletLoginServiceImpl.class);

    @Resource
    private WxProperties wxProperties;

    /**
     * Exchanges the login code at WeChat jscode2session and answers {openid}.
     */
    @Override
    public JSONObject appletLogin(String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", wxProperties.getAppid());
        params.put("secret", wxProperties.getSecret());
        params.put("js_code", code);
        params.put("grant_type", "authorization_code");
        // This is Hutool's HttpUtil rather than the project's own class of that name; with a GET,
        // the map entries go into the query string.
        String body = cn.hutool.http.HttpUtil.get(WxConstant.APPLET_LOGIN_URL, params);
        JSONObject res = JSONObject.parseObject(body);
        // An empty or null body parses to null, and the null checks let that case reach the
        // failure branch instead of throwing a NullPointerException.
        String openid = res == null ? null : res.getString("openid");
        Integer errcode = res == null ? null : res.getInteger("errcode");
        // Failure is a non-zero errcode or a blank openid; a reply with no errcode field but also
        // no openid still fails, with errmsg logged as null.
        if ((errcode != null && errcode != 0) || StringUtils.isBlank(openid)) {
            String errmsg = res == null ? null : res.getString("errmsg");
            log.error("微信登录失败，errcode：{}，errmsg：{}", errcode, errmsg);
            throw new ServiceException("微信登录失败：" + errmsg);
        }
        JSONObject result = new JSONObject();
        result.put("openid", openid);
        return result;
    }
}
