/*
 * Handles the /applet/wxPay endpoints by delegating to the PayService bean named "wx". placeOrder
 * lets a caller create a WeChat Pay order only for an order whose user id matches the user
 * resolved from the login header. The payment notification endpoint hands both the raw text and
 * its parsed JSON to the success handler.
 */
package cn.draravik.controller;

import cn.draravik.config.WxProperties;
import cn.draravik.constant.WxConstant;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.vo.MobileOrderVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.exception.ServiceException;
import cn.draravik.service.PayService;
import cn.draravik.utils.JkSecurityUtil;
import cn.draravik.wxPay.vo.WxPlaceOrderResVO;

import com.alibaba.fastjson2.JSONObject;

import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/wxPay")
public class WxPayController {
    private static final Logger log = LoggerFactory.getLogger(WxPayController.class);
    /**
     * The bean name selects which PayService implementation this controller uses.
     */
    @Resource(name = "wx")
    private PayService payService;

    @Resource
    private WxProperties wxProperties;


    /**
     * 创建微信支付订单
     *
     * @param orderVO 订单参数
     */
    @PostMapping("/placeOrder")
    public WxPlaceOrderResVO placeOrder(@RequestBody MobileOrderVO orderVO, HttpServletRequest request) {
        String token = request.getHeader(WxConstant.APPLET_LOGIN_SIGN);
        MobileAppUser mobileAppUser = JkSecurityUtil.getCurrentUser(token);
        // A 403 is thrown when the token resolves to no user or to a user other than the one named
        // in the order.
        if (Objects.isNull(mobileAppUser) || !mobileAppUser.getId().equals(orderVO.getMobileUserId())) {
            throw new ServiceException(403, "无权访问该资源");
        }
        return payService.wxPlaceOrder(orderVO);
    }


    /**
     * 微信支付完成通知
     */
    @PostMapping("/paySuccessCallBack")
    public ResultData callback(@RequestBody String body, HttpServletRequest request) {
        //验签用原始报文
        request.setAttribute("rawBody", body);
        // The attribute must be set before this call, since the handler gets the request carrying
        // the unparsed text alongside the parsed JSON. Success is returned only if the handler
        // does not throw.
        payService.wxPaySuccessHandler(request, JSONObject.parseObject(body));
        return ResultData.success();
    }

}
