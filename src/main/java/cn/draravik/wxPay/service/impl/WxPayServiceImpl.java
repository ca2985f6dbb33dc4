/*
 * Implements the "wx" PayService for WeChat Pay: it places a mini-program order and handles the
 * payment notification. wxPlaceOrder builds the order DTO around a snowflake order id and signs
 * the POST with a random nonce. It sends the DTO as JSON. Only on HTTP 200 does it save the order
 * as unpaid, sign the prepay_id for the client and start WxPayOrderService polling.
 * wxPaySuccessHandler checks the platform serial, decrypts the AES-GCM resource with the API v3
 * key, verifies the signature over the raw body, and moves the matching unpaid order to a status
 * chosen by order type. The notification and the poller both change the same order row.
 */
package cn.draravik.wxPay.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.draravik.config.WxProperties;
import cn.draravik.constant.WxConstant;
import cn.draravik.entity.dto.WxPayPlaceOrder;
import cn.draravik.entity.po.MobileOrder;
import cn.draravik.entity.vo.MobileOrderVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.enums.OrderStatus;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.service.PayService;
import cn.draravik.utils.HttpUtil;
import cn.draravik.wxPay.service.WxPayOrderService;
import cn.draravik.wxPay.utils.AesUtil;
import cn.draravik.wxPay.utils.WxReqMessageBodyUtil;
import cn.draravik.wxPay.utils.WxSignatureUtil;
import cn.draravik.wxPay.vo.WxPlaceOrderResVO;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.wechat.pay.java.core.http.HttpMethod;
import com.wechat.pay.java.core.util.NonceUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("wx")
public class WxPayServiceImpl implements PayService {
    private static final Logger log = LoggerFactory.getLogger(WxPayServiceImpl.class);

    @Resource
    private WxProperties wxProperties;

    @Resource
    private MobileOrderMapper mobileOrderMapper;

    @Resource
    private WxPayOrderService wxPayOrderService;

    /**
     * Unlike the property in WxPayOrderService, this has no default, so the property must be set
     * for the bean to start.
     */
    @Value("${spring.profiles.active}")
    private String active;


    /**
     * 微信支付下单
     */
    @Override
    public WxPlaceOrderResVO wxPlaceOrder(MobileOrderVO orderVO){
        //生成订单号
        String orderId= IdUtil.getSnowflakeNextIdStr();
        Map<String,String> headers=new HashMap<>();
        WxPayPlaceOrder wxPayPlaceOrder=new WxPayPlaceOrder();
        wxPayPlaceOrder.setMchid(wxProperties.getPay().getMchid());
        wxPayPlaceOrder.setAppid(wxProperties.getAppid());
        wxPayPlaceOrder.setDescription(orderVO.getDescription());
        wxPayPlaceOrder.setOut_trade_no(orderId);
        // The configured minute count is added to the current Asia/Shanghai time and formatted ISO
        // with offset. For example, 30 minutes after 10:00:00.5 gives a time part of
        // 10:30:00.5+08:00.
        wxPayPlaceOrder.setTime_expire(getExpireTime(wxProperties.getPlaceOrder().getExpireTime()));
        wxPayPlaceOrder.setNotify_url(wxProperties.getPlaceOrder().getNotifyUrl());
        WxPayPlaceOrder.Amount amount=new WxPayPlaceOrder.Amount();
        // intValue drops any fraction, so a total price of 99.9 is sent as amount.total 99.
        amount.setTotal(orderVO.getTotalPrice().intValue());
        wxPayPlaceOrder.setAmount(amount);
        WxPayPlaceOrder.Payer payer = new WxPayPlaceOrder.Payer();
        payer.setOpenid(orderVO.getOpenid());
        wxPayPlaceOrder.setPayer(payer);

        // 随机字符串
        String nonceStr =  NonceUtil.createNonce(32);
        //微信支付API v3
        String authorization;
        try {
            WxSignatureUtil.setEnv(active);
            // The signature covers the POST method, the place-order URL and the string produced by
            // wxPayPlaceOrder.toString() as the body.
            authorization =  WxSignatureUtil.getAuthorization(
                    wxProperties.getPay().getMchid(),
                    wxProperties.getPay().getSerialNo(),
                    nonceStr,
                    HttpMethod.POST.name(),
                    wxProperties.getPlaceOrder().getPlaceOrderUrl(),
                    wxPayPlaceOrder.toString()
            );
            log.info("authorization={}",authorization);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException("微信下单签名失败");
        }
        // The Authorization header is the signing token prefixed with
        // WxConstant.authorization_type.
        headers.put("Authorization", WxConstant.authorization_type + authorization);
        headers.put("Accept", "application/json");
        headers.put("Content-Type","application/json");
        JSONObject jsonObject = HttpUtil.postJsonCarryStatusCode(
                wxProperties.getPlaceOrder().getPlaceOrderUrl(),
                headers,
                JSONObject.from(wxPayPlaceOrder)
        );
        // HttpUtil returns a wrapper holding the status under "code" and the raw reply text under
        // "res". The cast requires "code" to be present.
        int code = (int) jsonObject.get("code");
        String res = (String) jsonObject.get("res");
        log.info("微信下单请求返回：{}",jsonObject);
        //微信下单成功处理业务逻辑
        if(code == 200) {
            //订单保存至数据库
            MobileOrder wxOrder = new MobileOrder();
            // Only status 200 reaches here; other 2xx codes go to the failure branch. Same-named
            // fields are copied first, then the explicit setters fix the status to unpaid, the new
            // orderId and createTime.
            BeanUtils.copyProperties(orderVO,wxOrder);
            wxOrder.setTotalPrice(orderVO.getTotalPrice());
            wxOrder.setStatus(OrderStatus.unpaid.name());
            wxOrder.setOrderId(orderId);
            wxOrder.setStoreId(orderVO.getStoreId());
            wxOrder.setDeviceId(orderVO.getDeviceId());
            wxOrder.setPhysioId(orderVO.getPhysioId());
            wxOrder.setProductId(orderVO.getProductId());
            wxOrder.setComboId(orderVO.getComboId());
            wxOrder.setCreateTime(LocalDateTime.now());
            wxOrder.setRecipientPhone(orderVO.getRecipientPhone());
            wxOrder.setRecipientName(orderVO.getRecipientName());
            wxOrder.setReceivingAddress(orderVO.getReceivingAddress());
            // The row is inserted before paySign is computed, so a later signing failure still
            // leaves an unpaid order saved.
            int count = mobileOrderMapper.insert(wxOrder);
            //获取预支付id
            String prepay_id = (String)JSONObject.parseObject(res).get("prepay_id");
            //构建小程序调起微信支付需要的参数
            WxPlaceOrderResVO placeOrderResVO = new WxPlaceOrderResVO();
            placeOrderResVO.setNonceStr(nonceStr);
            //获取时间戳
            long timestamp = System.currentTimeMillis() / 1000;
            // The timestamp is in seconds and is returned at 363 as the same value that was
            // signed, which the client must pass back unchanged.
            String appletPaySign;
            try {
                // paySign is computed from the appid, prepay_id, nonce and timestamp that are all
                // returned to the client.
                appletPaySign =  WxSignatureUtil.getAppletPaySign(wxProperties.getAppid(),prepay_id,nonceStr,timestamp);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ServiceException("小程序调起支付获取签名失败");
            }
            // A polling start failure is only logged, so the client still receives the payment
            // parameters.
            try {
                //启动支付状态查询
                wxPayOrderService.startPayStatusQuery(orderId);
            }catch (Exception e){
                log.error("开启订单支付状态轮询查询异常",e);
            }
            placeOrderResVO.setPaySign(appletPaySign);
            placeOrderResVO.setPrepayId(prepay_id);
            placeOrderResVO.setSignType("RSA");
            placeOrderResVO.setTimestamp(String.valueOf(timestamp));
            placeOrderResVO.setOrderId(orderId);
            return placeOrderResVO;
        }
        else{
            // Any non-200 reply throws without saving an order.
            throw new ServiceException("微信下单失败");
        }
    }

    /**
     * 微信支付成功回调函数
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultData wxPaySuccessHandler(HttpServletRequest request, JSONObject body){
        ResultData resultData = new ResultData();
        // The serial, signature, timestamp and nonce headers are read for the serial check and the
        // signature check below.
        String serial = request.getHeader("Wechatpay-Serial");
        //签名
        String signature = request.getHeader("Wechatpay-Signature");
        String timestamp = request.getHeader("Wechatpay-Timestamp");
        //返回的随机字符串
        String headerNonce = request.getHeader("Wechatpay-Nonce");
        log.info("serial={};signature={};timestamp={};nonce={}",serial,signature,timestamp,headerNonce);
        log.info("requestBody={}",body);
        //校验微信支付平台的序列号(公钥证书的序列号就是唯一的)
        if(!wxProperties.getPay().getPlatformCertSerial().equals(serial)){
            // A missing serial header also fails here, because equals(null) is false.
            throw new ServiceException("serial不一致");
        }

        //解密出回调数据
        JSONObject resource = body.getJSONObject("resource");
        //加密算法
        String algorithm = resource.getString("algorithm");
        //回调数据 微信平台进行aes加密
        String ciphertext = resource.getString("ciphertext");
        //AEAD_AES_256_GCM算法的附加数据
        String associated_data = resource.getString("associated_data");
        // This is the GCM nonce for decryption, distinct from the Wechatpay-Nonce header used in
        // the signed message.
        String nonce = resource.getString("nonce");

        // The API v3 key's UTF-8 bytes are the AES key, so it must be 32 bytes for
        // AEAD_AES_256_GCM.
        AesUtil aesUtil = new AesUtil(wxProperties.getPay().getApiV3Key().getBytes(StandardCharsets.UTF_8));
        String decrypt;
        try {
            decrypt = aesUtil.decryptToString(
                    associated_data.getBytes(StandardCharsets.UTF_8),
                    nonce.getBytes(StandardCharsets.UTF_8),
                    ciphertext
            );
            log.info("body解密后的数据：{}",decrypt);
        } catch (GeneralSecurityException | IOException e) {
            log.error("支付成功回调body解密失败");
            e.printStackTrace();
            // A failure to decrypt or authenticate the data stops processing before any database
            // access.
            throw new ServiceException("body解密失败");
        }
        //解密后的数据转json
        JSONObject resBody = JSONObject.parseObject(decrypt);
        // This is the snowflake orderId generated in wxPlaceOrder and used as the order's id.
        String out_trade_no = resBody.getString("out_trade_no");

        //对原始body进行验签
        String signMessage = WxReqMessageBodyUtil.buildSignMessage(timestamp, headerNonce, (String) request.getAttribute("rawBody"));
        // The signed message uses the unparsed body from the "rawBody" request attribute, because
        // re-serialising the parsed JSON could change bytes and fail verification.
        try {
            // The profile is set on WxSignatureUtil before verifying, as in the other signing
            // paths.
            WxSignatureUtil.setEnv(active);
            boolean verified = WxSignatureUtil.verifyWxCallbackSign(signMessage.getBytes(StandardCharsets.UTF_8),signature);
            log.info("验签结果：{}",verified);
            // For example, with no comboId, productId 5 and deliveryWay "配送", the order becomes
            // not_shipped; with a comboId or "自提", it becomes unverified.
            if (verified) {
                //获取订单
                MobileOrder wxOrder = mobileOrderMapper.selectById(out_trade_no);
                //套餐订单或自提订单支付成功为待核销
                if(wxOrder.getComboId() != null || "自提".equals(wxOrder.getDeliveryWay())) {
                    wxOrder.setStatus(OrderStatus.unverified.name());
                }
                //配送开单支付成功为未发货
                else if(wxOrder.getProductId() != null && "配送".equals(wxOrder.getDeliveryWay())) {
                    wxOrder.setStatus(OrderStatus.not_shipped.name());
                }
                //其他情况为已支付
                else{
                    wxOrder.setStatus(OrderStatus.paid.name());
                }
                wxOrder.setPayTime(LocalDateTime.now());
                //只更新未支付的订单，重复通知不改状态和支付时间
                mobileOrderMapper.update(wxOrder, new LambdaUpdateWrapper<MobileOrder>()
                        .eq(MobileOrder::getOrderId, out_trade_no).eq(MobileOrder::getStatus, OrderStatus.unpaid.name()));
                // Success is returned even when the guarded update matched no row, so a repeated
                // notification is still acknowledged.
                return ResultData.success();
            }
            else{
                throw new ServiceException("验签失败");
            }
        } catch (Exception e) {
            // This catch also wraps the ServiceException from a failed check and any database
            // error, so all of them surface as "验签失败" and the transaction rolls back.
            log.error("支付成功回调验签异常");
            e.printStackTrace();
            throw new ServiceException("验签失败");
        }
    }


    /**
     * 获取当前北京时间延迟指定分钟后的时间
     */
    private String getExpireTime(Long expireTime){
        // 使用 ZonedDateTime 来处理时区
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));

        // expireTime分钟后的北京时间
        ZonedDateTime expireAt = now.plusMinutes(expireTime);

        // 使用预定义的 ISO 格式
        return expireAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

}
