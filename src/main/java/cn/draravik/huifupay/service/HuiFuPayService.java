/*
 * Places Huifu mini-program payment orders and registers the WeChat mini-program with Huifu, as
 * the PayService bean named "huifu". wxPlaceOrder builds a data object and adds profit-split
 * entries looked up from JkStore rows. It signs the key-sorted data with the configured private
 * key and posts it. On a success code it saves one MobileOrder per store plus its items, then
 * returns the WeChat payment fields. configureApplet builds and signs a merchant configuration
 * request and maps the response code to "success" or "fail"; both methods read HuiFuProperties and
 * WxProperties.
 */
package cn.draravik.huifupay.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;
import cn.draravik.config.WxProperties;
import cn.draravik.entity.po.JkStore;
import cn.draravik.entity.po.MobileOrder;
import cn.draravik.entity.po.MobileOrderItem;
import cn.draravik.entity.vo.MobileOrderItemVO;
import cn.draravik.entity.vo.MobileOrderVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.enums.OrderStatus;
import cn.draravik.exception.ServiceException;
import cn.draravik.huifupay.config.properties.HuiFuProperties;
import cn.draravik.huifupay.utils.HuifuSignUtil;
import cn.draravik.mapper.JkStoreMapper;
import cn.draravik.mapper.MobileOrderItemMapper;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.service.PayService;
import cn.draravik.utils.BeanCopyUtils;
import cn.draravik.utils.HttpUtil;
import cn.draravik.wxPay.service.WxPayOrderService;
import cn.draravik.wxPay.vo.WxPlaceOrderResVO;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("huifu")
public class HuiFuPayService implements PayService {
	private static final Logger log = LoggerFactory.getLogger(HuiFuPayService.class);
	@Resource
	private WxProperties wxProperties;
	@Resource
	private HuiFuProperties huiFuProperties;
	@Resource
	private MobileOrderMapper mobileOrderMapper;
	@Resource
	private WxPayOrderService wxPayOrderService;
	@Resource
	private MobileOrderItemMapper mobileOrderItemMapper;
	@Resource
	private JkStoreMapper jkStoreMapper;

	/**
	 * Runs in one transaction, so an exception after the inserts rolls back every saved order and
	 * item; the request to Huifu is sent before any insert.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public WxPlaceOrderResVO wxPlaceOrder(MobileOrderVO orderVO) {
		// Thirty random digits serve as req_seq_id and as outTradeNo on every order row saved from
		// this call, tying split store orders to one payment.
		String outTradeNo = RandomStringUtils.randomNumeric(30);
		List<MobileOrderItemVO> orderItemVOS = orderVO.getOrderItemVOS();
		// A null or empty item list is rejected before any lookup or request.
		if (CollectionUtils.isEmpty(orderItemVOS)) {
			throw new ServiceException("参数错误");
		}
		// Chooses the split mode: items all at store 3 give one distinct id and count as a single
		// store, while items at stores 3 and 5 give two.
		final boolean singleStore = orderItemVOS.stream().map(MobileOrderItemVO::getStoreId).distinct().count() == 1;
		Map<String, Object> params = new HashMap<>();
		// sys_id and huifu_id both take the configured huifuId, and product_id is a fixed string
		// here rather than getProductId().
		params.put("sys_id", huiFuProperties.getHuifuId());
		params.put("product_id", "EDUSTD");
		JSONObject data = JSONObject.of();
		data.put("req_date", DateUtil.format(new Date(), "yyyyMMdd"));
		data.put("req_seq_id", outTradeNo);
		data.put("huifu_id", huiFuProperties.getHuifuId());
		data.put("goods_desc", orderVO.getDescription());
		data.put("trade_type", "T_MINIAPP");
		// 保留两位小数
		String sumPrice = new DecimalFormat("0.00").format(orderVO.getTotalPrice());
		// DecimalFormat pads to two decimals, so 12.5 becomes "12.50" and 7 becomes "7.00".
		data.put("trans_amt", sumPrice);
		// 支付有效期
		DateTime dateTime = DateUtil.offsetMinute(new Date(), 5);
		// The expiry is five minutes from now, so a request made at 10:00:00 gets a timestamp
		// ending in 100500.
		String yyyyMMddHHmmss = DateUtil.format(dateTime, "yyyyMMddHHmmss");
		data.put("time_expire", yyyyMMddHHmmss);
		JSONObject wx_data = JSONObject.of();
		wx_data.put("sub_appid", wxProperties.getAppid());
		wx_data.put("sub_openid", orderVO.getOpenid());
		// wx_data is stored as a JSON string rather than a nested object, and acct_split_bunch
		// below is handled the same way, so both enter the signed text as quoted strings.
		data.put("wx_data", wx_data.toString());
		// 记费方式
		data.put("fee_flag", 2);
		JSONObject acct_split_bunch = JSONObject.of();
		JSONArray array = new JSONArray();

		if (singleStore) {
			JSONObject acct_infos2 = new JSONObject();
			// With a single store, a missing store row only logs and leaves the split list empty,
			// while a row lacking a huifu id or percentage aborts the order.
			JkStore jkStore = jkStoreMapper.selectById(orderVO.getOrderItemVOS().get(0).getStoreId());
			if (Objects.isNull(jkStore)) {
				log.info("门店不存在，门店id：{}，不参与分账", orderVO.getOrderItemVOS().get(0).getStoreId());
			} else {
				if (StringUtils.isBlank(jkStore.getHuifuId()) || Objects.isNull(jkStore.getProfitSharingPercentage())) {
					throw new ServiceException(String.format("门店：%s的汇付id或分账比为空", jkStore.getStoreName()));
				}
				acct_infos2.put("huifu_id", jkStore.getHuifuId());
				log.info("子商户分账比例为：{}", jkStore.getProfitSharingPercentage().toString());
				acct_infos2.put("percentage_div", jkStore.getProfitSharingPercentage().toString());
				array.add(acct_infos2);
				JSONObject parent_acct_infos = new JSONObject();
				parent_acct_infos.put("huifu_id", huiFuProperties.getHuifuId());
				BigDecimal b100 = new BigDecimal("100.00");
				// The main merchant gets the remainder: a store percentage of 30 gives 100.00 - 30
				// = 70.00.
				BigDecimal surplusPercent = b100.subtract(jkStore.getProfitSharingPercentage());
				log.info("主商户分账比例为：{}", surplusPercent);
				parent_acct_infos.put("percentage_div", surplusPercent.toString());
				array.add(parent_acct_infos);
			}
		} else {
			// 计算分账比例（保留两位小数，余下的归主商户）
			BigDecimal percent = BigDecimal.ZERO;
			for (MobileOrderItemVO itemVO : orderItemVOS) {
				JkStore jkStore = jkStoreMapper.selectById(itemVO.getStoreId());
				if (Objects.isNull(jkStore)) {
					throw new ServiceException(String.format("门店不存在，门店ID:%d", itemVO.getStoreId()));
				}

				if (StringUtils.isBlank(jkStore.getHuifuId()) || Objects.isNull(jkStore.getProfitSharingPercentage())) {
					throw new ServiceException(String.format("门店：%s的汇付id或分账比为空", jkStore.getStoreName()));
				}
				JSONObject acct_infos2 = new JSONObject();
				acct_infos2.put("huifu_id", jkStore.getHuifuId());
				// Each item's share is its price times its store's percentage, divided by the
				// order total and truncated to two decimals: price 30 at 10 with total 100 gives
				// 3.00, and price 70 at 20 gives 14.00.
				BigDecimal singleProductPercent = itemVO.getPrice().multiply(jkStore.getProfitSharingPercentage())
						.divide(orderVO.getTotalPrice(), 2, RoundingMode.DOWN);
				acct_infos2.put("percentage_div", singleProductPercent);
				percent = percent.add(singleProductPercent);
				array.add(acct_infos2);
			}
			// Truncation leaves any fractional remainder to the main merchant, so the shares above
			// give 100.00 - 17.00 = 83.00. Each item adds its own entry, so a store with several
			// items appears several times.
			BigDecimal surplusPercent = new BigDecimal("100.00").subtract(percent);

			JSONObject parent_acct_infos = new JSONObject();
			parent_acct_infos.put("huifu_id", huiFuProperties.getHuifuId());
			parent_acct_infos.put("percentage_div", String.valueOf(surplusPercent));
			array.add(parent_acct_infos);
		}

		// 分账信息
		if (CollectionUtils.isNotEmpty(array)) {
			acct_split_bunch.put("acct_infos", array);
			acct_split_bunch.put("percentage_flag", "Y");
			data.put("acct_split_bunch", acct_split_bunch.toString());
		}
		data.put("notify_url", huiFuProperties.getNotifyUrl());

		// 按键排序后签名
		Map<String, Object> treeMap = JSONObject.parseObject(data.toString(), TreeMap.class);
		JSONObject signBody = new JSONObject(treeMap);
		// The signature covers the key-sorted serialization, while the unsorted data object is
		// what is posted.
		String sign = HuifuSignUtil.sign(signBody.toString(), huiFuProperties.getPrivateKey());
		params.put("sign", sign);
		params.put("data", data);
		log.info("下单请求参数：{}", params);
		String res = HttpUtil.doPostJson(huiFuProperties.getPayApi(), null, new JSONObject(params));
		log.info("汇付下单返回：{}", res);
		JSONObject response = JSONObject.parseObject(res);
		// A body that does not parse to an object fails the order before any insert.
		if (response == null) {
			throw new ServiceException("下单失败");
		}
		JSONObject responseData = response.getJSONObject("data");
		String resp_code = responseData.getString("resp_code");
		String hf_seq_id = responseData.getString("hf_seq_id");

		// Only 00000100 counts as success here; any other code falls through to the exception
		// below, and nothing is saved.
		if ("00000100".equals(resp_code)) {
			log.info("订单：{}下单成功", outTradeNo);
			if (singleStore) {
				String orderId = IdUtil.getSnowflakeNextIdStr();
				MobileOrder wxOrder = new MobileOrder();
				// A single order row takes the first item's store and combo id, and all items are
				// then bulk-inserted under its snowflake order id.
				BeanUtils.copyProperties(orderVO, wxOrder);
				wxOrder.setOutTradeNo(outTradeNo);
				wxOrder.setTotalPrice(orderVO.getTotalPrice());
				wxOrder.setStatus(OrderStatus.unpaid.name());
				wxOrder.setOrderId(orderId);
				wxOrder.setStoreId(orderItemVOS.get(0).getStoreId());
				wxOrder.setDeviceId(orderVO.getDeviceId());
				wxOrder.setPhysioId(orderVO.getPhysioId());
				wxOrder.setComboId(orderItemVOS.get(0).getComboId());
				wxOrder.setCreateTime(LocalDateTime.now());
				wxOrder.setRecipientPhone(orderVO.getRecipientPhone());
				wxOrder.setRecipientName(orderVO.getRecipientName());
				wxOrder.setReceivingAddress(orderVO.getReceivingAddress());
				wxOrder.setHfSeqId(hf_seq_id);
				mobileOrderMapper.insert(wxOrder);

				Collection<MobileOrderItem> orderItems = BeanCopyUtils.copyArrays(orderItemVOS, MobileOrderItem::new);
				orderItems.forEach(item -> item.setMobileOrderId(orderId));
				mobileOrderItemMapper.insert(orderItems);
			} else {
				// 多个门店
				List<Integer> storeIds = orderItemVOS.stream().map(MobileOrderItemVO::getStoreId).distinct().collect(Collectors.toList());
				Map<Integer, String> map = new HashMap<>();
				for (Integer storeId : storeIds) {
					String orderId = IdUtil.getSnowflakeNextIdStr();
					map.put(storeId, orderId);
					MobileOrder wxOrder = new MobileOrder();
					wxOrder.setOrderId(orderId);
					wxOrder.setOutTradeNo(outTradeNo);
					wxOrder.setMobileUserId(orderVO.getMobileUserId());
					wxOrder.setDeliveryWay(orderVO.getDeliveryWay());
					BigDecimal total = orderItemVOS.stream().filter(vo -> storeId.equals(vo.getStoreId())).map(MobileOrderItem::getPrice).reduce(BigDecimal.ZERO, BigDecimal::add);
					wxOrder.setTotalPrice(total);
					wxOrder.setStatus(OrderStatus.unpaid.name());
					wxOrder.setStoreId(storeId);
					wxOrder.setCreateTime(LocalDateTime.now());
					wxOrder.setRecipientName(orderVO.getRecipientName());
					wxOrder.setRecipientPhone(orderVO.getRecipientPhone());
					wxOrder.setReceivingAddress(orderVO.getReceivingAddress());
					wxOrder.setHfSeqId(hf_seq_id);
					mobileOrderMapper.insert(wxOrder);
				}
				// Items are inserted one at a time, each linked to its store's order through the
				// map filled above.
				for (MobileOrderItemVO itemVO : orderItemVOS) {
					String orderId = map.get(itemVO.getStoreId());
					MobileOrderItem orderItem = new MobileOrderItem();
					BeanUtils.copyProperties(itemVO, orderItem);
					orderItem.setMobileOrderId(orderId);
					mobileOrderItemMapper.insert(orderItem);
				}
			}
			WxPlaceOrderResVO placeOrderResVO = new WxPlaceOrderResVO();
			// pay_info is a JSON string that holds the WeChat payment parameters returned to the
			// client.
			String pay_info = responseData.getString("pay_info");
			JSONObject payInfo = JSONObject.parseObject(pay_info);
			placeOrderResVO.setTimestamp(payInfo.getString("timeStamp"));
			placeOrderResVO.setNonceStr(payInfo.getString("nonceStr"));
			placeOrderResVO.setSignType(payInfo.getString("signType"));
			placeOrderResVO.setPaySign(payInfo.getString("paySign"));
			// prepayId is the text after the first '=' in package, so "prepay_id=abc" gives "abc".
			placeOrderResVO.setPrepayId(payInfo.getString("package").split("=")[1]);
			return placeOrderResVO;
		}
		throw new ServiceException("下单失败");
	}

	@Override
	public ResultData wxPaySuccessHandler(HttpServletRequest request, JSONObject body) {
		return null;
	}

	@Override
	public String configureApplet() {
		JSONObject params = JSONObject.of();
		params.put("sys_id", huiFuProperties.getHuifuId());
		params.put("product_id", huiFuProperties.getProductId());
		JSONObject data = JSONObject.of();
		// A 14-digit timestamp plus 18 random digits gives a 32-character sequence id.
		String reqSeqId = DateUtil.format(new Date(), "yyyyMMddHHmmss") + RandomStringUtils.randomNumeric(18);
		data.put("req_seq_id", reqSeqId);
		data.put("req_date", DateUtil.format(new Date(), "yyyyMMdd"));
		data.put("huifu_id", huiFuProperties.getHuifuId());
		data.put("fee_type", "02");//支付方式
		data.put("wx_applet_app_id", wxProperties.getAppid());//小程序 appid
		data.put("wx_applet_secret", wxProperties.getSecret());//小程序 secret
		data.put("async_return_url", huiFuProperties.getConfigureAppletCallbackUrl());
		params.put("data", data);
		// Here the data object itself is signed, without the key sorting that wxPlaceOrder
		// applies.
		String sign = HuifuSignUtil.sign(data, huiFuProperties.getPrivateKey());
		String url = "https://api.huifu.com/v2/merchant/busi/config";
		params.put("sign", sign);
		// 日志中隐藏小程序 secret
		JSONObject logParams = JSONObject.parseObject(params.toString());
		// The copy comes from reparsing the serialized params, so masking the secret leaves the
		// request body unchanged.
		logParams.getJSONObject("data").put("wx_applet_secret", "******");
		log.info("params={}", logParams);
		String res = HttpUtil.doPostJson(url, null, params);
		log.info("汇付微信商户配置小程序appid返回：{}", res);
		JSONObject response = JSONObject.parseObject(res);
		// A null response or a missing data block yields a null code and so "fail"; codes 00000000
		// and 00000100 both count as success.
		String resp_code = response == null || response.getJSONObject("data") == null ? null : response.getJSONObject("data").getString("resp_code");
		return "00000000".equals(resp_code) || "00000100".equals(resp_code) ? "success" : "fail";
	}
}
