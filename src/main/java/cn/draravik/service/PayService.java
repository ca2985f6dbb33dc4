/*
 * Declares placing an order from a MobileOrderVO and handling a payment notification with its
 * request and JSON params. configureApplet returns "success" unless an implementation overrides
 * it.
 */
package cn.draravik.service;

import cn.draravik.entity.vo.MobileOrderVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.wxPay.vo.WxPlaceOrderResVO;

import com.alibaba.fastjson2.JSONObject;

import javax.servlet.http.HttpServletRequest;

public interface PayService {
    WxPlaceOrderResVO wxPlaceOrder(MobileOrderVO vo);
    //notify
    ResultData wxPaySuccessHandler(HttpServletRequest request, JSONObject params);
    default String configureApplet(){
        return "success";
    }
}
