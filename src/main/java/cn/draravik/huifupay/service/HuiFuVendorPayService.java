/*
 * Places payment orders with a remote payment gateway for a mini-program checkout, and moves store
 * earnings through the gateway's balance-payment endpoint. Each payment method builds a data
 * object and signs it with the configured private key. It wraps data and signature with the system
 * and product ids, posts the JSON, and accepts the reply only when data.resp_code is one of two
 * fixed codes. It then saves an unpaid MobileOrder keyed by a fresh snowflake id, with the
 * request's req_seq_id as out trade number. Finally it turns the reply's pay_info into the fields
 * the client needs to start payment.
 */
package cn.draravik.huifupay.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;
import cn.draravik.config.WxProperties;
import cn.draravik.entity.dto.CashOutDTO;
import cn.draravik.entity.dto.CashOutResponse;
import cn.draravik.entity.po.CashOutRecord;
import cn.draravik.entity.po.Course;
import cn.draravik.entity.po.Device;
import cn.draravik.entity.po.JkStore;
import cn.draravik.entity.po.MobileOrder;
import cn.draravik.entity.po.RechargePackage;
import cn.draravik.entity.po.WxVipRecharge;
import cn.draravik.entity.vo.PayCourseVO;
import cn.draravik.enums.OrderStatus;
import cn.draravik.exception.ServiceException;
import cn.draravik.huifupay.config.properties.HuiFuVendorProperties;
import cn.draravik.huifupay.dto.HuifuPlaceOrderParamBaseDTO;
import cn.draravik.huifupay.utils.HuifuSignUtil;
import cn.draravik.huifupay.vo.DeviceScanPayVO;
import cn.draravik.huifupay.vo.RechargeVO;
import cn.draravik.mapper.CashOutRecordMapper;
import cn.draravik.mapper.CourseMapper;
import cn.draravik.mapper.DeviceMapper;
import cn.draravik.mapper.JkStoreMapper;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.mapper.RechargePackageMapper;
import cn.draravik.mapper.WxVipRechargeMapper;
import cn.draravik.utils.HttpUtil;
import cn.draravik.huifupay.utils.HfUtil;
import cn.draravik.wxPay.vo.WxPlaceOrderResVO;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 汇付服务商模式支付服务
 *      提供设备扫码支付、会员充值、开通会员、门店提现以及购课支付等交易功能。
 *
 */
@Service
public class HuiFuVendorPayService {

    /**
     * Logs whole signed requests and raw gateway replies for each call, so failed orders can be
     * traced by req_seq_id.
     */
    private static final Logger log = LoggerFactory.getLogger(HuiFuVendorPayService.class);

    /**
     * Supplies the merchant huifu id, system id, product id, signing private key and notify URL
     * used in every request built here.
     */
    @Resource
    private HuiFuVendorProperties vendorProperties;

    /**
     * Only its appid is read, sent as sub_appid inside wx_data so the gateway charges within that
     * mini-program.
     */
    @Resource
    private WxProperties wxProperties;

    @Resource
    private MobileOrderMapper mobileOrderMapper;

    @Resource
    private JkStoreMapper jkStoreMapper;

    @Resource
    private DeviceMapper deviceMapper;

    @Resource
    private CashOutRecordMapper cashOutRecordMapper;

    @Resource
    private CourseMapper courseMapper;

    @Resource
    private WxVipRechargeMapper vipRechargeMapper;

    @Resource
    private RechargePackageMapper rechargePackageMapper;

    /**
     * Order-placing endpoint shared by vendorPay, recharge, activeMembership and coursePay.
     */
    private static final String PAY_API = "https://api.huifu.com/v3/trade/payment/jspay";

    /**
     * Balance-payment endpoint, used only by profitSharingPay.
     */
    private static final String YUE_PAY_API = "https://api.huifu.com/v2/trade/acctpayment/pay";

    /**
     * Keys of the wrapper object that createPlaceOrderParams returns, read back by
     * activeMembership to get the signed request, the truncated amount and the sequence id.
     */
    private static final String COMMON_PARAM = "commonParam";

    private static final String AMOUNT = "amount";

    private static final String REQ_SEQ_ID = "req_seq_id";

    /**
     * 汇付支付
     */
    @Transactional(rollbackFor = Exception.class)
    public WxPlaceOrderResVO vendorPay(DeviceScanPayVO vo) {
        // Device scan payment: checks that the device exists and is bound to a store before any
        // remote call, so a bad device id never creates a gateway order. Because of the
        // transaction annotation, an exception thrown after the order insert rolls that insert
        // back.
        if (StringUtils.isBlank(vo.getDeviceId())) {
            throw new ServiceException("deviceId cannot be empty");
        }
        Device device = deviceMapper.selectById(vo.getDeviceId());
        if (Objects.isNull(device) || device.getStoreId() == null) {
            throw new ServiceException("设备不存在或设备未与门店绑定");
        }
        JSONObject data = JSONObject.of();
        // req_date is the current local date as eight digits, year first.
        String now = DateUtil.format(new Date(), "yyyyMMdd");
        data.put("req_date", now);
        // The snowflake id becomes the local orderId; it is separate from reqSeqId, which is the
        // id the gateway sees.
        String snowId = IdUtil.getSnowflakeNextIdStr();
        String reqSeqId = HfUtil.getReqSeqId();
        data.put("req_seq_id", reqSeqId);

        data.put("huifu_id", vendorProperties.getHuifuId());
        data.put("goods_desc", vo.getGoodsDesc());
        data.put("trade_type", "T_MINIAPP");
        // Amounts are cut, not rounded, to two decimals: 12.349 becomes 12.34 and 5 becomes 5.00,
        // and the same truncated value is both charged and stored.
        BigDecimal bd = new BigDecimal(vo.getAmount());
        bd = bd.setScale(2, RoundingMode.DOWN);
        data.put("trans_amt", bd.toString());

        JSONObject wx_data = JSONObject.of();
        wx_data.put("sub_appid", wxProperties.getAppid());
        wx_data.put("sub_openid", vo.getOpenid());
        // wx_data is put in as a JSON string rather than a nested object, so the signature and the
        // request both carry it in that string form.
        data.put("wx_data", wx_data.toString());
        data.put("fee_flag", 2);

        data.put("notify_url", vendorProperties.getNotifyUrl());

        // The signature is computed only after every data field is set; a field added to data
        // after this line would be sent but not covered by sign.
        String sign = HuifuSignUtil.sign(data, vendorProperties.getPrivateKey());
        JSONObject commonParams = JSONObject.of();
        commonParams.put("sys_id", vendorProperties.getSysId());
        commonParams.put("product_id", vendorProperties.getProductId());
        commonParams.put("sign", sign);
        commonParams.put("data", data);

        log.info("commonParams={}", commonParams);
        // The second argument is passed as null and the whole commonParams object is posted as the
        // JSON body.
        String res = HttpUtil.doPostJson(PAY_API, null, commonParams);
        log.info("汇付下单返回：{}", res);

        // A reply that parses to null fails the order here, before any local row is written.
        JSONObject response = JSONObject.parseObject(res);
        if (response == null) {
            throw new ServiceException("下单失败");
        }

        JSONObject responseData = response.getJSONObject("data");
        String resp_code = responseData.getString("resp_code");
        String hf_seq_id = responseData.getString("hf_seq_id");
        // Only these two result codes count as success; any other code, or a missing one, throws
        // and no MobileOrder is saved.
        if (!("00000100".equals(resp_code) || "00000000".equals(resp_code))) {
            throw new ServiceException("下单失败");
        }

        log.info("订单：{}下单成功", snowId);

        //保存汇付下单信息
        MobileOrder wxOrder = new MobileOrder();
        wxOrder.setOrderId(snowId);
        // outTradeNo stores the req_seq_id sent to the gateway, which is what links this row to
        // the remote order; orderType 1 marks a device order.
        wxOrder.setOutTradeNo(reqSeqId);
        wxOrder.setTotalPrice(bd);
        wxOrder.setMobileUserId(vo.getUserId());
        wxOrder.setStatus(OrderStatus.unpaid.name());
        wxOrder.setDeviceId(vo.getDeviceId());
        wxOrder.setDescription(vo.getGoodsDesc());
        wxOrder.setDeliveryWay("自提");
        wxOrder.setCreateTime(LocalDateTime.now());
        wxOrder.setOrderType(1);
        mobileOrderMapper.insert(wxOrder);

        WxPlaceOrderResVO placeOrderResVO = new WxPlaceOrderResVO();
        // pay_info is itself a JSON string inside the reply, so it is parsed a second time to read
        // the client payment fields.
        String pay_info = responseData.getString("pay_info");
        JSONObject payInfo = JSONObject.parseObject(pay_info);
        placeOrderResVO.setTimestamp(payInfo.getString("timeStamp"));
        placeOrderResVO.setNonceStr(payInfo.getString("nonceStr"));
        placeOrderResVO.setSignType(payInfo.getString("signType"));
        placeOrderResVO.setPaySign(payInfo.getString("paySign"));
        // The package value is split on the equals sign and the part after it becomes prepayId, so
        // "prepay_id=abc" yields "abc".
        placeOrderResVO.setPrepayId(payInfo.getString("package").split("=")[1]);

        return placeOrderResVO;
    }

    /**
     * Builds and signs the same order request as the other payment methods, but returns it inside
     * a wrapper instead of posting it: COMMON_PARAM holds the signed request, AMOUNT the truncated
     * BigDecimal, and REQ_SEQ_ID the sequence id needed to save the order afterwards.
     */
    private JSONObject createPlaceOrderParams(HuifuPlaceOrderParamBaseDTO dto) {
        JSONObject data = JSONObject.of();
        String now = DateUtil.format(new Date(), "yyyyMMdd");
        data.put("req_date", now);
        String reqSeqId = HfUtil.getReqSeqId();
        data.put("req_seq_id", reqSeqId);

        data.put("huifu_id", vendorProperties.getHuifuId());
        data.put("goods_desc", dto.getGoodsDesc());
        data.put("trade_type", "T_MINIAPP");
        BigDecimal bd = new BigDecimal(dto.getPlaceOrderAmount());
        bd = bd.setScale(2, RoundingMode.DOWN);
        data.put("trans_amt", bd.toString());

        JSONObject wx_data = JSONObject.of();
        wx_data.put("sub_appid", wxProperties.getAppid());
        wx_data.put("sub_openid", dto.getOpenid());
        data.put("wx_data", wx_data.toString());

        data.put("fee_flag", 2);

        data.put("notify_url", vendorProperties.getNotifyUrl());

        String sign = HuifuSignUtil.sign(data, vendorProperties.getPrivateKey());
        JSONObject commonParams = JSONObject.of();
        commonParams.put("sys_id", vendorProperties.getSysId());
        commonParams.put("product_id", vendorProperties.getProductId());
        commonParams.put("sign", sign);
        commonParams.put("data", data);

        JSONObject result = JSONObject.of();
        result.put(COMMON_PARAM, commonParams);
        // The amount is stored as the BigDecimal object, so the caller can cast it back without
        // parsing a string.
        result.put(AMOUNT, bd);
        result.put(REQ_SEQ_ID, reqSeqId);
        return result;
    }

    /**
     * Member recharge: places an order for the recharge price under a fixed goods description,
     * then saves both a MobileOrder with orderType 4 and a WxVipRecharge row sharing the same
     * orderId. The recharge row starts with payStatus 0.
     */
    public WxPlaceOrderResVO recharge(RechargeVO vo) {
        JSONObject data = JSONObject.of();
        String now = DateUtil.format(new Date(), "yyyyMMdd");
        data.put("req_date", now);
        // snowId is shared by the MobileOrder and the WxVipRecharge row, which is how the two
        // records are joined.
        String snowId = IdUtil.getSnowflakeNextIdStr();
        String reqSeqId = HfUtil.getReqSeqId();
        data.put("req_seq_id", reqSeqId);

        data.put("huifu_id", vendorProperties.getHuifuId());
        data.put("goods_desc", "会员充值");
        data.put("trade_type", "T_MINIAPP");
        BigDecimal bd = new BigDecimal(vo.getRechargePrice());
        bd = bd.setScale(2, RoundingMode.DOWN);
        data.put("trans_amt", bd.toString());

        JSONObject wx_data = JSONObject.of();
        wx_data.put("sub_appid", wxProperties.getAppid());
        wx_data.put("sub_openid", vo.getOpenid());
        data.put("wx_data", wx_data.toString());

        data.put("fee_flag", 2);
        data.put("notify_url", vendorProperties.getNotifyUrl());

        String sign = HuifuSignUtil.sign(data, vendorProperties.getPrivateKey());
        JSONObject commonParams = JSONObject.of();
        commonParams.put("sys_id", vendorProperties.getSysId());
        commonParams.put("product_id", vendorProperties.getProductId());
        commonParams.put("sign", sign);
        commonParams.put("data", data);

        log.info("commonParams={}", commonParams);
        String res = HttpUtil.doPostJson(PAY_API, null, commonParams);
        log.info("汇付下单返回：{}", res);

        JSONObject response = JSONObject.parseObject(res);
        if (response == null) {
            throw new ServiceException("下单失败");
        }

        JSONObject responseData = response.getJSONObject("data");
        String resp_code = responseData.getString("resp_code");
        if (!("00000100".equals(resp_code) || "00000000".equals(resp_code))) {
            throw new ServiceException("会员充值下单失败");
        }

        log.info("订单：{}下单成功", snowId);

        //保存汇付下单信息
        MobileOrder wxOrder = new MobileOrder();
        wxOrder.setOrderId(snowId);
        wxOrder.setOutTradeNo(reqSeqId);
        wxOrder.setTotalPrice(bd);
        wxOrder.setMobileUserId(vo.getUserId());
        wxOrder.setStatus(OrderStatus.unpaid.name());
        wxOrder.setDescription("会员充值");
        wxOrder.setDeliveryWay("自提");
        wxOrder.setCreateTime(LocalDateTime.now());
        wxOrder.setOrderType(4);
        mobileOrderMapper.insert(wxOrder);

        //存放会员充值数据
        WxVipRecharge vipRecharge = new WxVipRecharge();
        vipRecharge.setOpenid(vo.getOpenid());
        vipRecharge.setOrderId(snowId);
        vipRecharge.setRechargeAmount(bd);

        BigDecimal giftAmount = new BigDecimal(vo.getGiftAmount());
        // Example: with a package of recharge price 100.00 and gift 20.00, a request for 100 with
        // gift 20 keeps 20.00, while gift 50 or price 99 gives a present amount of zero.
        BigDecimal presentAmount = giftAmount.setScale(2, RoundingMode.DOWN);
        // 赠送金额只认充值套餐里与充值金额对应的那一档，否则不赠送
        if (!rechargePackageMapper.exists(new LambdaQueryWrapper<RechargePackage>()
                .eq(RechargePackage::getRechargePrice, bd).eq(RechargePackage::getGiftAmount, presentAmount))) {
            presentAmount = BigDecimal.ZERO;
        }
        vipRecharge.setPresentAmount(presentAmount);
        // The recharge is recorded before the client pays, so payStatus starts at 0 and the gift
        // is not yet credited here.
        vipRecharge.setPayStatus(0);
        vipRecharge.setCreateTime(LocalDateTime.now());
        vipRechargeMapper.insert(vipRecharge);


        WxPlaceOrderResVO placeOrderResVO = new WxPlaceOrderResVO();
        String pay_info = responseData.getString("pay_info");
        JSONObject payInfo = JSONObject.parseObject(pay_info);
        placeOrderResVO.setTimestamp(payInfo.getString("timeStamp"));
        placeOrderResVO.setNonceStr(payInfo.getString("nonceStr"));
        placeOrderResVO.setSignType(payInfo.getString("signType"));
        placeOrderResVO.setPaySign(payInfo.getString("paySign"));
        placeOrderResVO.setPrepayId(payInfo.getString("package").split("=")[1]);

        return placeOrderResVO;

    }

    /**
     * 激活会员
     */
    public WxPlaceOrderResVO activeMembership(HuifuPlaceOrderParamBaseDTO dto) {
        // Membership activation reuses createPlaceOrderParams, so its request matches the other
        // orders apart from the goods description taken from the dto. The returned wrapper values
        // must be cast back to JSONObject and BigDecimal.
        JSONObject jsonObject = createPlaceOrderParams(dto);
        JSONObject placeOrderParams = (JSONObject) jsonObject.get(COMMON_PARAM);
        String reqSeqId = jsonObject.getString(REQ_SEQ_ID);
        BigDecimal bd = (BigDecimal) jsonObject.get(AMOUNT);

        // 下单
        String res = HttpUtil.doPostJson(PAY_API, null, placeOrderParams);
        log.info("汇付下单返回：{}", res);
        JSONObject response = JSONObject.parseObject(res);
        if (response == null) {
            throw new ServiceException("下单失败");
        }

        JSONObject responseData = response.getJSONObject("data");
        String resp_code = responseData.getString("resp_code");
        if (!("00000100".equals(resp_code) || "00000000".equals(resp_code))) {
            throw new ServiceException("开通会员下单失败");
        }

        // Unlike the other methods, the local order id is generated only after the gateway accepts
        // the order; orderType 6 marks membership.
        String snowId = IdUtil.getSnowflakeNextIdStr();
        log.info("订单：{}下单成功", snowId);

        //保存汇付下单信息
        MobileOrder wxOrder = new MobileOrder();
        wxOrder.setOrderId(snowId);
        wxOrder.setOutTradeNo(reqSeqId);
        wxOrder.setTotalPrice(bd);
        wxOrder.setMobileUserId(dto.getUserId());
        wxOrder.setStatus(OrderStatus.unpaid.name());
        wxOrder.setDescription(dto.getGoodsDesc());
        wxOrder.setDeliveryWay("自提");
        wxOrder.setCreateTime(LocalDateTime.now());
        wxOrder.setOrderType(6);
        mobileOrderMapper.insert(wxOrder);

        WxPlaceOrderResVO placeOrderResVO = new WxPlaceOrderResVO();
        String pay_info = responseData.getString("pay_info");
        JSONObject payInfo = JSONObject.parseObject(pay_info);
        placeOrderResVO.setTimestamp(payInfo.getString("timeStamp"));
        placeOrderResVO.setNonceStr(payInfo.getString("nonceStr"));
        placeOrderResVO.setSignType(payInfo.getString("signType"));
        placeOrderResVO.setPaySign(payInfo.getString("paySign"));
        placeOrderResVO.setPrepayId(payInfo.getString("package").split("=")[1]);

        return placeOrderResVO;
    }

    /**
     * 提现到门店可用余额
     *
     * @param dto 请求
     * @return 响应
     */
    public CashOutResponse profitSharingPay(CashOutDTO dto) {
        // Pays a store out of the merchant's account balance through the balance-payment endpoint.
        // The full amount is split to the store's own huifu id, and a CashOutRecord is written
        // only when the reply code is the single success code. Status codes in CashOutResponse
        // follow this method's own scheme: 500 for an unknown store, 300 for an unparseable reply,
        // 200 for success.
        JSONObject data = JSONObject.of();
        // Here req_seq_id is a snowflake id rather than HfUtil.getReqSeqId, and the payer is given
        // as out_huifu_id instead of huifu_id.
        String req_seq_id = IdUtil.getSnowflakeNextIdStr();
        data.put("req_seq_id", req_seq_id);
        String req_date = DateUtil.format(new Date(), "yyyyMMdd");
        data.put("req_date", req_date);
        data.put("out_huifu_id", vendorProperties.getHuifuId());
        BigDecimal bd = new BigDecimal(dto.getAmount());
        bd = bd.setScale(2, RoundingMode.DOWN);
        data.put("ord_amt", bd.toString());

        // A missing store returns a 500 response without throwing and before any request is signed
        // or sent.
        JkStore jkStore = jkStoreMapper.selectById(dto.getStoreId());
        if (Objects.isNull(jkStore)) {
            return new CashOutResponse(500, String.format("门店ID【%d】不存在", dto.getStoreId()));
        }

        // acct_split_bunch holds one entry whose div_amt equals ord_amt, so the whole truncated
        // amount, for example 50.00 from 50.009, goes to the store's huifu id.
        JSONObject acct_split_bunch = JSONObject.of();
        JSONArray acct_infos = new JSONArray();
        JSONObject accInfo = new JSONObject();
        accInfo.put("div_amt", bd.toString());
        accInfo.put("huifu_id", jkStore.getHuifuId());
        acct_infos.add(accInfo);
        acct_split_bunch.put("acct_infos", acct_infos);
        acct_split_bunch.put("percentage_flag", "Y");
        data.put("acct_split_bunch", acct_split_bunch);

        String sign = HuifuSignUtil.sign(data, vendorProperties.getPrivateKey());
        JSONObject commonParams = new JSONObject();
        commonParams.put("sys_id", vendorProperties.getSysId());
        commonParams.put("product_id", vendorProperties.getProductId());
        commonParams.put("sign", sign);
        commonParams.put("data", data);
        log.info("参数：{}", commonParams);
        // The reply's req_seq_id, req_date, out_huifu_id and ord_amt are read below but none of
        // them is checked against what was sent.
        String res = HttpUtil.doPostJson(YUE_PAY_API, null, commonParams);
        log.info("余额支付接口返回数据：{}", res);

        JSONObject response = JSONObject.parseObject(res);
        // An empty or unparseable reply is returned as code 300 rather than thrown, so the caller
        // sees it as an ordinary failure.
        if (response == null) {
            return new CashOutResponse(300, "提现失败！");
        }

        JSONObject responseData = response.getJSONObject("data");
        String resp_code = responseData.getString("resp_code");
        String pepReq_seq_id = responseData.getString("req_seq_id");
        String pepReq_date = responseData.getString("req_date");
        String pepOut_huifu_id = responseData.getString("out_huifu_id");
        String pepOrd_amt = responseData.getString("ord_amt");

        // The record keeps the truncated amount, the paying merchant id and the store id; it does
        // not keep req_seq_id.
        if ("00000000".equals(resp_code)) {
            log.info("提现成功：{}", req_seq_id);
            CashOutRecord cashOutRecord = new CashOutRecord();
            cashOutRecord.setAmount(bd);
            cashOutRecord.setOutHuifuId(vendorProperties.getHuifuId());
            cashOutRecord.setStoreId(dto.getStoreId());
            cashOutRecord.setCreateTime(LocalDateTime.now());
            cashOutRecordMapper.insert(cashOutRecord);
            return new CashOutResponse(200, "提现成功！");
        }
        // Any other code throws with the code in the message instead of returning a
        // CashOutResponse.
        throw new ServiceException(String.format("余额支付接口返回状态码：%s，提现失败！", resp_code));
    }


    /**
     * 购课支付
     *
     * @param vo 购课支付请求VO
     * @return 支付返回
     */
    public WxPlaceOrderResVO coursePay(PayCourseVO vo) {
        // Course purchase: the course must exist and the client's price must equal the stored
        // price before any order is placed.
        Course course = courseMapper.selectById(vo.getCourseId());
        if (Objects.isNull(course)) {
            throw new ServiceException("course is not exist");
        }
        // compareTo ignores scale, so 99.9 and 99.90 match; a price that differs in any digit,
        // even by 0.01, is rejected.
        int compare = course.getPrice().compareTo(new BigDecimal(vo.getPrice()));
        if (compare != 0) {
            throw new ServiceException("课程价格错误!");
        }

        JSONObject data = JSONObject.of();
        String now = DateUtil.format(new Date(), "yyyyMMdd");
        data.put("req_date", now);
        String snowId = IdUtil.getSnowflakeNextIdStr();
        // Same id split as elsewhere: snowId is the local order id and reqSeqId is what the
        // gateway receives and what is stored as outTradeNo.
        String reqSeqId = HfUtil.getReqSeqId();
        data.put("req_seq_id", reqSeqId);

        data.put("huifu_id", vendorProperties.getHuifuId());
        data.put("goods_desc", "视频课程购买");
        data.put("trade_type", "T_MINIAPP");
        BigDecimal bd = new BigDecimal(vo.getPrice());
        bd = bd.setScale(2, RoundingMode.DOWN);
        data.put("trans_amt", bd.toString());

        JSONObject wx_data = JSONObject.of();
        wx_data.put("sub_appid", wxProperties.getAppid());
        wx_data.put("sub_openid", vo.getOpenid());
        data.put("wx_data", wx_data.toString());
        data.put("fee_flag", 2);

        data.put("notify_url", vendorProperties.getNotifyUrl());

        String sign = HuifuSignUtil.sign(data, vendorProperties.getPrivateKey());
        JSONObject commonParams = JSONObject.of();
        commonParams.put("sys_id", vendorProperties.getSysId());
        commonParams.put("product_id", vendorProperties.getProductId());
        commonParams.put("sign", sign);
        commonParams.put("data", data);

        log.info("commonParams={}", commonParams);
        // Posts to the same order endpoint as the other mini-program payments, with a fixed
        // description for course purchases.
        String res = HttpUtil.doPostJson(PAY_API, null, commonParams);
        log.info("课程购买下单返回：{}", res);

        JSONObject response = JSONObject.parseObject(res);
        if (response == null) {
            throw new ServiceException("课程购买下单失败");
        }

        JSONObject responseData = response.getJSONObject("data");
        String resp_code = responseData.getString("resp_code");
        if (!("00000100".equals(resp_code) || "00000000".equals(resp_code))) {
            throw new ServiceException("课程购买下单失败！");
        }

        log.info("购买课程下单成功,orderId:{}", snowId);

        //保存汇付下单信息
        MobileOrder wxOrder = new MobileOrder();
        wxOrder.setOrderId(snowId);
        wxOrder.setOutTradeNo(reqSeqId);
        wxOrder.setTotalPrice(bd);
        // courseId is stored only on course orders, and orderType 3 marks them.
        wxOrder.setCourseId(vo.getCourseId());
        wxOrder.setMobileUserId(vo.getUserId());
        wxOrder.setStatus(OrderStatus.unpaid.name());
        wxOrder.setDescription("视频课程购买");
        wxOrder.setDeliveryWay("自提");
        wxOrder.setCreateTime(LocalDateTime.now());
        wxOrder.setOrderType(3);
        mobileOrderMapper.insert(wxOrder);

        WxPlaceOrderResVO placeOrderResVO = new WxPlaceOrderResVO();
        String pay_info = responseData.getString("pay_info");
        JSONObject payInfo = JSONObject.parseObject(pay_info);
        placeOrderResVO.setTimestamp(payInfo.getString("timeStamp"));
        placeOrderResVO.setNonceStr(payInfo.getString("nonceStr"));
        placeOrderResVO.setSignType(payInfo.getString("signType"));
        placeOrderResVO.setPaySign(payInfo.getString("paySign"));
        // The client needs all five fields together to start payment, so a reply lacking pay_info
        // cannot be turned into a usable result.
        placeOrderResVO.setPrepayId(payInfo.getString("package").split("=")[1]);

        return placeOrderResVO;
    }


}
