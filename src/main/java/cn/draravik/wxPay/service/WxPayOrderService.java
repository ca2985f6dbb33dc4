/*
 * Queries WeChat Pay for an order's trade_state and polls it in the background until the stored
 * order can be marked paid or canceled. queryOrderPayStatus builds a signed GET request to the
 * configured order-search URI and returns the trade_state field of the JSON reply.
 * startPayStatusQuery takes a Redis key per order with setIfAbsent so only one poll runs for that
 * order. It then runs the query every 10 seconds and schedules a stop after 3 minutes. The
 * in-memory runningTasks map and the Redis key "pay:query:task:<orderNo>" are the shared state,
 * and cancelTask clears both.
 */
package cn.draravik.wxPay.service;

import cn.draravik.config.WxProperties;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.utils.IOFileUtil;
import cn.draravik.wxPay.constants.WxPayConstant;
import cn.draravik.wxPay.utils.WXPayUtility;
import cn.draravik.wxPay.utils.WxSignatureUtil;

import com.alibaba.fastjson2.JSONObject;
import com.wechat.pay.java.core.http.HttpMethod;
import com.wechat.pay.java.core.util.NonceUtil;
import com.wechat.pay.java.core.util.PemUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class WxPayOrderService {
    private static final Logger log = LoggerFactory.getLogger(WxPayOrderService.class);
    @Resource
    private ScheduledExecutorService scheduler;

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Resource
    private WxProperties wxProperties;

    /**
     * Defaults to "prod" when the property is missing; the value selects the signing environment
     * and which private-key file buildPrivateKey reads.
     */
    @Value("${spring.profiles.active:prod}")
    private String active;

    @Resource
    private MobileOrderMapper mobileOrderMapper;

    // 记录正在执行的查询任务，便于取消
    private final Map<String, ScheduledFuture<?>> runningTasks = new ConcurrentHashMap<>();

    // 查询订单支付状态
    public String queryOrderPayStatus(String orderId) {
        //设置环境
        WxSignatureUtil.setEnv(active);
        String nonceStr = NonceUtil.createNonce(32);
        // The configured search URI must contain the literal {out_trade_no} placeholder; without
        // it, replace leaves the URI unchanged and the order id is never sent.
        String orderSearchUri = wxProperties.getPay().getOrderSearchUri().replace("{out_trade_no}", WXPayUtility.urlEncode(orderId));
        Map<String, Object> args = new HashMap<>();
        args.put(WxPayConstant.MCHID, wxProperties.getPay().getMchid());
        // The query string is appended before signing because this same relative URI, query
        // included, is the one passed to buildAuthorization and then requested.
        orderSearchUri = orderSearchUri + "?" + WXPayUtility.urlEncode(args);
        String ocURL = wxProperties.getPay().getDomain() + orderSearchUri;
        String authorization;
        try {
            // The key file is read and parsed again on every call, including each 10-second poll.
            PrivateKey privateKey = buildPrivateKey();
            // A GET has no body, so null is signed in its place.
            authorization = WXPayUtility.buildAuthorization(
                    wxProperties.getPay().getMchid(),
                    wxProperties.getPay().getSerialNo(),
                    privateKey,
                    HttpMethod.GET.name(),
                    orderSearchUri,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while loading the key or signing becomes a ServiceException; the cause
            // is only printed, not chained.
            throw new ServiceException("订单查询生成签名异常");
        }
        Request.Builder reqBuilder = new Request.Builder().url(wxProperties.getPay().getDomain() + orderSearchUri);
        reqBuilder.addHeader("Accept", "application/json");
        reqBuilder.addHeader("Authorization", authorization);
        reqBuilder.method(HttpMethod.GET.name(), null);
        Request httpRequest = reqBuilder.build();
        // A new OkHttpClient is built for each query.
        OkHttpClient client = new OkHttpClient.Builder().build();
        // try-with-resources closes the response whether the call succeeds or throws.
        try (Response httpResponse = client.newCall(httpRequest).execute()) {
            String respBody = WXPayUtility.extractBody(httpResponse);
            if (httpResponse.code() >= 200 && httpResponse.code() < 300) {
                log.info("respBody={}", respBody);
                // Any 2xx reply is parsed, and getString yields null if trade_state is absent,
                // which the poller treats like any non-final state.
                JSONObject jsonObject = JSONObject.parseObject(respBody);
                return jsonObject.getString("trade_state");
            } else {
                // A non-2xx status raises ApiException carrying the status code, body and headers,
                // which the poll task catches and logs.
                throw new WXPayUtility.ApiException(httpResponse.code(), respBody, httpResponse.headers());
            }
        } catch (IOException e) {
            // Network failures are rethrown unchecked with the relative URI in the message.
            throw new UncheckedIOException("Sending request to " + orderSearchUri + " failed.", e);
        }
    }


    /**
     * 启动订单支付状态轮询任务（10秒一次，最大3分钟）
     * @param orderNo 订单号
     */
    public void startPayStatusQuery(String orderNo) {
        String taskKey = "pay:query:task:" + orderNo;

        // 检查是否已有任务在执行（防止重复启动）
        Boolean isSet = stringRedisTemplate.opsForValue().setIfAbsent(taskKey, "running", Duration.ofMinutes(4));
        // The 4-minute TTL outlives the 3-minute poll, so a crashed instance's key still expires.
        // A null reply is not treated as "already running", so polling starts.
        if (Boolean.FALSE.equals(isSet)) {
            log.warn("支付查询任务已存在，订单号：{}", orderNo);
            return;
        }

        // 定义查询任务
        Runnable task = () -> {
            // The whole body is caught because scheduleAtFixedRate suppresses every later run once
            // a run throws.
            try {

                // 请求查询接口
                String result = queryOrderPayStatus(orderNo);
                log.info("查询订单 {} 支付状态: {}", orderNo, result);

                // 成功则更新订单状态并取消任务
                if ("SUCCESS".equals(result)) {
                    // When the update changes no row, the task is not cancelled and keeps polling
                    // until the 3-minute stop.
                    boolean updated = updateOrderToPaid(orderNo);
                    if (updated) {
                        cancelTask(orderNo);
                    }
                } else if("CLOSED".equals(result)) {
                    // 订单关闭则更新为已取消并取消任务
                    updateOrderToCanceled(orderNo);
                    // CLOSED stops polling regardless of whether the cancel update matched a row.
                    // Other states such as NOTPAY keep the task running.
                    cancelTask(orderNo);
                }

            } catch (Exception e) {
                log.error("查询支付状态异常，订单号：" + orderNo, e);
            }
        };

        // 10秒执行一次，初始延迟0秒
        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(
                task, 0, 10, TimeUnit.SECONDS
        );
        // Keyed by the plain order number, which is what cancelTask removes.
        runningTasks.put(orderNo, future);

        // 3分钟后强制停止任务
        scheduler.schedule(() -> {
            // With runs at 0, 10, …, 170 seconds, about 18 queries happen before this one-shot
            // stop. It also clears the Redis key, so a later start for the same order is allowed.
            cancelTask(orderNo);
            log.info("订单 {} 支付轮询超时，共执行3分钟", orderNo);
        }, 3 * 60, TimeUnit.SECONDS);
    }

    /**
     * 更新订单为已支付状态
     */
    private boolean updateOrderToPaid(String orderId) {
       Integer count= mobileOrderMapper.updateStatusToPaid(orderId);
        // True only when the mapper reports at least one updated row.
        return count > 0;
    }

    /**
     * 更新订单为已取消状态
     */
    private boolean updateOrderToCanceled(String orderId) {
        Integer count= mobileOrderMapper.updateStatusToCanceled(orderId);
        return count > 0;
    }

    /**
     * 取消定时任务
     */
    private void cancelTask(String orderNo) {
        // 取消任务
        ScheduledFuture<?> future = runningTasks.remove(orderNo);
        if (future != null && !future.isCancelled()) {
            // Cancelling without interrupt lets an in-flight query finish but prevents further
            // runs.
            future.cancel(false); // false表示不中断正在执行的任务
        }
        // 删除Redis标识
        String taskKey = "pay:query:task:" + orderNo;
        // Deleting the key is what lets startPayStatusQuery run again for this order before the
        // TTL ends.
        stringRedisTemplate.delete(taskKey);
    }

    private PrivateKey buildPrivateKey() throws Exception {
        String pem;
        // Only the exact profile "prod" uses the server key path; every other profile reads a
        // local file.
        if(active.equals("prod")){
            pem = IOFileUtil.readFileToString("/opt/draravik/cert/apiclient_key.pem");
        }
        else {
            pem = IOFileUtil.readFileToString("E:\\document\\unizk\\wechatpay\\WXCertUtil\\cert\\apiclient_key.pem");
        }
        // The PEM text is parsed into the merchant PrivateKey used for the Authorization
        // signature.
        return PemUtil.loadPrivateKeyFromString(pem);
    }
}
