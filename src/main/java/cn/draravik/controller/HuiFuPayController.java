/*
 * Exposes applet endpoints for HuiFu payments. Placing an order and configuring the applet are
 * delegated to the PayService bean named "huifu". realNameCheck and uploadHfData build requests to
 * the HuiFu API from the ids in HuiFuProperties. callback URL-decodes the notice, verifies its
 * signature with the public key and reads resp_data. It then finds every order whose out-trade-no
 * equals req_seq_id and, on success, moves each still-unpaid one to a status set by combo and
 * delivery way. configureAppletCallback only logs and acknowledges.
 */
package cn.draravik.controller;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.draravik.config.WxProperties;
import cn.draravik.entity.po.MobileOrder;
import cn.draravik.entity.vo.MobileOrderVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.enums.OrderStatus;
import cn.draravik.huifupay.config.properties.HuiFuProperties;
import cn.draravik.huifupay.utils.HfUtil;
import cn.draravik.huifupay.utils.HuifuSignUtil;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.service.PayService;
import cn.draravik.utils.HttpUtil;
import cn.draravik.wxPay.vo.WxPlaceOrderResVO;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/applet/huifuPay")
public class HuiFuPayController {
    private static final Logger log = LoggerFactory.getLogger(HuiFuPayController.class);

    @Resource
    private HuiFuProperties huiFuProperties;
    @Resource
    private WxProperties wxProperties;
    /**
     * The name selects the HuiFu implementation among the PayService beans, so placeOrder and
     * configureApplet go through it.
     */
    @Resource(name = "huifu")
    private PayService payService;
    @Resource
    private MobileOrderMapper mobileOrderMapper;

    @PostMapping("/placeOrder")
    public WxPlaceOrderResVO placeOrder(@RequestBody MobileOrderVO vo) {
        return payService.wxPlaceOrder(vo);
    }

    @PostMapping("/configureApplet")
    public String configureApplet() {
        return payService.configureApplet();
    }

    @PostMapping("/realNameCheck")
    public ResultData realNameCheck() {
        // The request is an envelope of sys_id, product_id, data and sign, where data holds the
        // real-name fields.
        JSONObject object = JSONObject.of();
        object.put("sys_id", huiFuProperties.getHuifuId());
        object.put("product_id", huiFuProperties.getProductId());
        JSONObject data = JSONObject.of();
        // Each call takes a new request sequence id, and req_date is today as yyyyMMdd.
        data.put("req_seq_id", HfUtil.getReqSeqId());
        data.put("req_date", DateUtil.format(new Date(), DatePattern.PURE_DATE_PATTERN));
        data.put("huifu_id", huiFuProperties.getHuifuId());
        data.put("pay_scene", "02");
        data.put("owner", "Y");
        data.put("identification_address", "示例省示例市示例区示例路1号");

        JSONArray jsonArray = new JSONArray();
        JSONObject ubo_info_list = JSONObject.of();
        ubo_info_list.put("ubo_id_doc_type", "00");
        ubo_info_list.put("ubo_id_doc_copy", "d36573e8-beda-34d8-9647-ee75d02e6f6b");
        ubo_info_list.put("ubo_id_doc_copy_back", "c7ed0c5e-bb3a-31b6-ac1d-37c02c702da9");
        ubo_info_list.put("ubo_id_doc_name", "张三");
        ubo_info_list.put("ubo_id_doc_number", "110101199001010000");
        ubo_info_list.put("ubo_id_doc_address", "示例省示例市示例区示例路1号");
        ubo_info_list.put("ubo_period_begin", "20150902");
        ubo_info_list.put("ubo_period_end", "20350902");
        jsonArray.add(ubo_info_list);

        // The beneficial-owner list is sent as a JSON string inside data, not as a nested array.
        data.put("ubo_info_list", jsonArray.toString());
        data.put("name", "张三");
        data.put("mobile", "13800000000");
        data.put("id_card_number", "110101199001010000");
        data.put("contact_type", "LEGAL");
        object.put("data", data);
        // The signature covers only the data object with the private key, so data must be complete
        // before this line.
        String sign = HuifuSignUtil.sign(data, huiFuProperties.getPrivateKey());
        object.put("sign", sign);
        String url = "https://api.huifu.com/v2/merchant/busi/realname";
        log.info("参数：{}", object);
        // The reply is parsed and wrapped in a success result whatever its content says.
        String s = HttpUtil.doPostJson(url, null, object);
        log.info("汇付实名认证返回：{}", s);
        return ResultData.success(JSONObject.parseObject(s));
    }

    @PostMapping("/uploadHfData")
    public String uploadHfData(@RequestParam("file") MultipartFile file,
                                     @RequestParam("fileType") String fileType) {
        String url = "https://api.huifu.com/v2/supplementary/picture";
        Map<String, Object> params = new HashMap<>();
        params.put("req_seq_id", HfUtil.getReqSeqId());
        params.put("req_date", DateUtil.format(new Date(), DatePattern.PURE_DATE_PATTERN));
        params.put("file_type", fileType);
        params.put("huifu_id", huiFuProperties.getHuifuId());
        // These fields travel as the "data" text part of the multipart request, beside the file.
        String data = JSON.toJSONString(params);
        log.info("data={}", data);

        // A new client is made per call and closed, together with the response, in the finally
        // block.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        String result = null;
        File tempFile = null;

        try {
            // The upload is copied to a temp file with a .jpg suffix whatever its real type, and
            // the file is deleted in finally on every path.
            tempFile = File.createTempFile("upload", ".jpg");
            file.transferTo(tempFile);
            HttpPost httpPost = new HttpPost(url);
            // Text parts are sent as UTF-8 text/plain; the file part uses the builder's default
            // binary type.
            ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
            MultipartEntityBuilder mEntityBuilder = MultipartEntityBuilder.create();
            mEntityBuilder.addTextBody("sys_id", huiFuProperties.getHuifuId(), contentType);
            mEntityBuilder.addTextBody("product_id", huiFuProperties.getProductId(), contentType);
            mEntityBuilder.addTextBody("data", data, contentType);
            mEntityBuilder.addBinaryBody("file", tempFile);

            httpPost.setEntity(mEntityBuilder.build());
            response = httpclient.execute(httpPost); //执行提交
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status returns "fail" without reading the body; finally still closes
            // everything.
            if (statusCode != 200) {
                return "fail";
            }

            HttpEntity resEntity = response.getEntity();
            result = EntityUtils.toString(resEntity); //返回json格式
            System.out.print(result);
            return result;
        } catch (IOException e) {
            // After the trace is printed, control falls through to the final "fail".
            e.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpclient);
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return "fail";
    }

    @PostMapping("/callback")
    public String callback(@RequestBody String messageBody) {
        log.info("汇付支付成功回调数据：{}", messageBody);
        //---------- 解码文本
        try {
            // The whole body is decoded before verifyNotice, so the signature is checked on the
            // decoded text.
            String decode = URLDecoder.decode(messageBody, "utf-8");
            if (!HuifuSignUtil.verifyNotice(decode, huiFuProperties.getPublicKey())) {
                log.info("支付回调验签失败");
                return "fail";
            }
            // Takes the text after the first "&resp_data=" up to any second occurrence;
            // "a=1&resp_data={…}" yields "{…}". With no marker, index 1 is out of range and an
            // exception is thrown.
            String resp_data = decode.split("&resp_data=")[1];
            JSONObject jsonObject = JSONObject.parseObject(resp_data);
            String trans_stat = jsonObject.getString("trans_stat");
            String req_seq_id = jsonObject.getString("req_seq_id");

            // A list is read because several orders can share one trade number; all of them are
            // updated together.
            List<MobileOrder> wxOrders = mobileOrderMapper.selectList(new LambdaQueryWrapper<MobileOrder>()
                    .eq(MobileOrder::getOutTradeNo, req_seq_id));
            if (CollectionUtils.isEmpty(wxOrders)) {
                log.info("查无此单，交易流水号：{}", req_seq_id);
                return "fail";
            }
            if ("S".equals(trans_stat)) {
                log.info("交易成功");
                for (MobileOrder wxOrder : wxOrders) {
                    // Setting a combo order to self-pickup first sends it to the unverified branch
                    // below.
                    if (wxOrder.getComboId() != null) {
                        // 套餐订单设置为自提
                        wxOrder.setDeliveryWay("自提");
                    }
                    // For a non-combo order not set to self-pickup: delivery way "配送" gives
                    // not_shipped, otherwise a non-blank receiving address gives not_shipped,
                    // otherwise paid. For example, a blank delivery way with an address gives
                    // not_shipped.
                    if (wxOrder.getComboId() == null && !wxOrder.getDeliveryWay().equals("自提")) {
                        // 非套餐订单 & 非自提订单
                        if (wxOrder.getComboId() == null && wxOrder.getDeliveryWay().equals("配送")) {
                            wxOrder.setStatus(OrderStatus.not_shipped.name());
                        } else if (wxOrder.getDeliveryWay().equals("配送")) {
                            wxOrder.setStatus(OrderStatus.not_shipped.name());
                        } else if (StringUtils.isNotBlank(wxOrder.getReceivingAddress())) {
                            wxOrder.setStatus(OrderStatus.not_shipped.name());
                        } else {
                            wxOrder.setStatus(OrderStatus.paid.name());
                        }
                    } else {
                        // 套餐订单（Combo 有值），或自提订单
                        wxOrder.setStatus(OrderStatus.unverified.name());
                    }

                    // The row count of the conditional update is ignored, so a repeat notice still
                    // answers "success".
                    wxOrder.setPayTime(LocalDateTime.now());
                    // 只更新仍未支付的订单，重复通知不改已发货等后续状态
                    mobileOrderMapper.update(wxOrder, new LambdaUpdateWrapper<MobileOrder>()
                            .eq(MobileOrder::getOrderId, wxOrder.getOrderId()).eq(MobileOrder::getStatus, OrderStatus.unpaid.name()));
                }
                // Only trans_stat "S" is acknowledged with "success"; "F" and any other state
                // answer "fail".
                return "success";
            } else if ("F".equals(trans_stat)) {
                log.info("交易失败");
                return "fail";
            } else {
                return "fail";
            }
        } catch (UnsupportedEncodingException e) {
            // A body that cannot be decoded as UTF-8 answers "fail" without touching orders.
            log.error("支付回调解码失败", e);
            return "fail";
        }
    }

    /**
     * Accepts any HTTP method, logs the body and always answers "success".
     */
    @RequestMapping("/configureAppletCallback")
    public String configureAppletCallback(@RequestBody String messageBody) {
        log.info("汇付配置微信商户小程序审核消息：{}", messageBody);
        return "success";
    }

}
