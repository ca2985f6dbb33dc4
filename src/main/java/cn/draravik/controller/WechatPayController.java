/*
 * Relays a WeChat Pay order request from the applet to a separate payment service at the
 * configured payIp host and passes its answer back. pay checks that an openid is present, sets
 * step to 2, and posts the request as JSON with the applet token in the "mobile-t" header. It
 * parses the reply with Gson and returns it only when its code is 200; every other outcome ends in
 * a ServiceException.
 */
package cn.draravik.controller;

import cn.draravik.entity.vo.ResultData;
import cn.draravik.exception.ServiceException;
import cn.draravik.pay.dto.PayBaseRequest;
import cn.draravik.utils.HttpUtil;

import com.alibaba.fastjson2.JSONObject;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/wechat")
public class WechatPayController {
    private static final Logger log = LoggerFactory.getLogger(WechatPayController.class);
    /**
     * Base address of the payment service; the path "/mobileApp/hf/pay" is appended to it for each
     * call.
     */
    @Value("${payIp}")
    private String payIp;

    // 微信支付下单
    @PostMapping("/pay")
    public ResultData pay(HttpServletRequest request, @RequestBody PayBaseRequest param){
        if(StringUtils.isBlank(param.getOpenid())){
            throw new ServiceException("openid呢？？？");
        }
        // The step is overwritten with 2 whatever the client sent.
        param.setStep(2);
        String url = payIp + "/mobileApp/hf/pay";
        log.info("url===={}", url);
        Map<String, String> headers = new HashMap<>();
        headers.put("mobile-t", param.getAppToken());
        JSONObject from = JSONObject.from(param);
        // sceneCode is put in explicitly after the conversion, so this value replaces whatever the
        // conversion produced under that key.
        from.put("sceneCode", param.getSceneCode());
        String s = HttpUtil.doPostJson(url, headers, from);
        Gson gson = new Gson();
        ResultData data = gson.fromJson(s, ResultData.class);
        // A null result from Gson, for example on an empty reply, is treated the same as a non-200
        // code.
        if(data != null && data.getCode() == 200){
            return data;
        }
        throw new ServiceException("微信支付下单失败");
    }

}
