/*
 * Handles the payment provider's asynchronous notices for refunds and payments, and applies their
 * results to orders, devices, user courses, memberships and balances. Each endpoint URL-decodes
 * the raw body, checks its signature with the matching public key, and parses the JSON after the
 * "&resp_data=" marker. The payment endpoint moves an order from unpaid to paid at most once, then
 * dispatches by order type to a private handler that writes the related tables. The helpers
 * singleFz and multipleFz split an order's amount into store account balances by percentage.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.ChildStoreAccount;
import cn.draravik.entity.po.Device;
import cn.draravik.entity.po.JkStore;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.MobileAppUserAccount;
import cn.draravik.entity.po.MobileOrder;
import cn.draravik.entity.po.MobileUserHaveCourse;
import cn.draravik.entity.po.StoreAccount;
import cn.draravik.entity.po.WxVipRecharge;
import cn.draravik.enums.OrderAfterSaleStatus;
import cn.draravik.enums.OrderStatus;
import cn.draravik.huifupay.config.properties.HuiFuProperties;
import cn.draravik.huifupay.config.properties.HuiFuVendorProperties;
import cn.draravik.huifupay.utils.HuifuSignUtil;
import cn.draravik.mapper.ChildStoreAccountMapper;
import cn.draravik.mapper.DeviceMapper;
import cn.draravik.mapper.JkStoreMapper;
import cn.draravik.mapper.MobileAppUserAccountMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.mapper.MobileUserHaveCourseMapper;
import cn.draravik.mapper.StoreAccountMapper;
import cn.draravik.mapper.WxVipRechargeMapper;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 汇付回调地址
 */
@RestController
@RequestMapping("/hf/webhook")
public class HuifuWebhookController {

    private static final Logger log = LoggerFactory.getLogger(HuifuWebhookController.class);

    @Resource
    private MobileOrderMapper mobileOrderMapper;

    @Resource
    private DeviceMapper deviceMapper;

    @Resource
    private StoreAccountMapper storeAccountMapper;

    @Resource
    private JkStoreMapper jkStoreMapper;

    @Resource
    private MobileAppUserMapper mobileAppUserMapper;

    @Resource
    private MobileUserHaveCourseMapper mobileUserHaveCourseMapper;

    @Resource
    private ChildStoreAccountMapper childStoreAccountMapper;

    /**
     * Redis template chosen by bean name; only scanPay writes to it.
     */
    @Resource(name = "kryoRedisTemplate")
    private RedisTemplate redisTemplate;

    @Resource
    private WxVipRechargeMapper vipRechargeMapper;

    @Resource
    private MobileAppUserAccountMapper mobileAppUserAccountMapper;

    /**
     * Its public key verifies refund notices; payment notices use vendorProperties instead.
     */
    @Resource
    private HuiFuProperties huiFuProperties;

    @Resource
    private HuiFuVendorProperties vendorProperties;

    /**
     * 退款回调接口
     */
    @PostMapping("/refundCallback")
    public String refundCallback(@RequestBody String messageBody) throws UnsupportedEncodingException {
        // 获取回调请求参数
        log.info("退款回调接口收到请求参数：{}", messageBody);
         //解析请求参数
        String decode = URLDecoder.decode(messageBody, "utf-8");
        // The signature is checked on the whole decoded body before any field is read, so an
        // unsigned or altered notice changes no order.
        if (!HuifuSignUtil.verifyNotice(decode, huiFuProperties.getPublicKey())) {
            log.info("退款回调验签失败");
            return "fail";
        }
        // The JSON payload is the text after the "&resp_data=" marker in the decoded form body.
        String resp_data = decode.split("&resp_data=")[1];
       JSONObject jsonObject = JSONObject.parseObject(resp_data);
       String sub_resp_code = jsonObject.getString("sub_resp_code");
        // Orders are looked up only when sub_resp_code is "00000000"; any other code logs
        // sub_resp_desc and ends in "fail".
        if("00000000".equals(sub_resp_code)){
          String req_seq_id = jsonObject.getString("req_seq_id");
            // Matches on the refund request id stored on the order, not on the payment trade
            // number, so several orders sharing one refund id are all updated.
            List<MobileOrder> wxOrders = mobileOrderMapper.selectList(new LambdaQueryWrapper<MobileOrder>()
                    .eq(MobileOrder::getRefundReqSeqId, req_seq_id));
          if(CollectionUtils.isNotEmpty(wxOrders)){
              log.info("此订单是微信小程序订单，交易流水号：{}", req_seq_id);
              String trans_stat = jsonObject.getString("trans_stat");
              // Only trans_stat "S" writes anything; "F" and "P" just log and fall through to the
              // final "fail".
              if("S".equals(trans_stat)){
                  //修改订单状态
                  for (MobileOrder wxOrder : wxOrders) {
                      wxOrder.setStatus(OrderStatus.refunded.name());
                        //记录退款完成时间
                      wxOrder.setRefundFinishTime(LocalDateTime.now());

                      // The after-sale status moves only from ONLY_TUI_KUAN or TUI_HUO_TUI_KUAN to
                      // its matching success key; any other value is left as it was.
                      if(wxOrder.getAfterSaleStatus().equals(OrderAfterSaleStatus.ONLY_TUI_KUAN.getKey())){
                          wxOrder.setAfterSaleStatus(OrderAfterSaleStatus.TUI_KUAN_SUCCESS.getKey());
                      }
                      if(wxOrder.getAfterSaleStatus().equals(OrderAfterSaleStatus.TUI_HUO_TUI_KUAN.getKey())){
                          wxOrder.setAfterSaleStatus(OrderAfterSaleStatus.TUI_HUO_TUI_KUAN_SUCCESS.getKey());
                      }

                  }

                  // All changed orders are written back in one updateById call on the list.
                  mobileOrderMapper.updateById(wxOrders);
                    return "ok";
                }else if("F".equals(trans_stat)){
                    log.info("退款失败，原因：{}", jsonObject.getString("sub_resp_desc"));
                }else if("P".equals(trans_stat)){
                    log.info("交易中交易中交易中交易中交易中交易中交易中交易中交易中");
                }
          }else{
              List<MobileOrder> mobileOrders = mobileOrderMapper.selectList(new LambdaQueryWrapper<MobileOrder>()
                      .eq(MobileOrder::getRefundReqSeqId, req_seq_id));
              if(CollectionUtils.isNotEmpty(mobileOrders)){
                  log.info("此订单是微信小程序订单，交易流水号：{}", req_seq_id);
                  String trans_stat = jsonObject.getString("trans_stat");
                  if("S".equals(trans_stat)){
                      //修改订单状态
                      for (MobileOrder mobileOrder : mobileOrders) {
                          mobileOrder.setStatus(OrderStatus.refunded.name());
                          //记录退款完成时间
                          mobileOrder.setRefundFinishTime(LocalDateTime.now());

                             if(mobileOrder.getAfterSaleStatus().equals(OrderAfterSaleStatus.ONLY_TUI_KUAN.getKey())){
                                mobileOrder.setAfterSaleStatus(OrderAfterSaleStatus.TUI_KUAN_SUCCESS.getKey());
                             }
                        if(mobileOrder.getAfterSaleStatus().equals(OrderAfterSaleStatus.TUI_HUO_TUI_KUAN.getKey())){
                            mobileOrder.setAfterSaleStatus(OrderAfterSaleStatus.TUI_HUO_TUI_KUAN_SUCCESS.getKey());
                        }

                      }
                      mobileOrderMapper.updateById(mobileOrders);

                       return   "ok";

                  }else if("F".equals(trans_stat)){
                      log.info("退款失败，原因：{}", jsonObject.getString("sub_resp_desc"));
                  }else if("P".equals(trans_stat)){
                      log.info("交易中交易中交易中交易中交易中交易中交易中交易中交易中");
                  }

              }else{
                  log.info("微信小程序和APP端都查不到该订单，交易流水号：{}", req_seq_id);
              }

          }
        }else{
            log.info("退款失败，原因：{}", jsonObject.getString("sub_resp_desc"));
        }

        // Reached for a non-zero sub_resp_code, a trans_stat other than "S", or a refund id with
        // no orders; only a successful update answers "ok".
        return "fail";
    }

    /**
     * 汇付支付成功回调
     */
    @PostMapping("/vendorPaySuccess")
    @Transactional(rollbackFor = Exception.class)
    public String callback(@RequestBody String messageBody) {
        // With rollbackFor = Exception.class, an exception thrown by any handler below also undoes
        // the unpaid-to-paid status change, so the order stays unpaid.
        log.info("汇付商户支付成功回调数据：{}", messageBody);
        try {

            String decode = URLDecoder.decode(messageBody, "utf-8");
            // Payment notices are verified with the vendor public key, not the one used for
            // refunds.
            if (!HuifuSignUtil.verifyNotice(decode, vendorProperties.getPublicKey())) {
                log.info("支付回调验签失败");
                return "fail";
            }
            String resp_data = decode.split("&resp_data=")[1];
            JSONObject jsonObject = JSONObject.parseObject(resp_data);
            String trans_stat = jsonObject.getString("trans_stat");
            String req_seq_id = jsonObject.getString("req_seq_id");
            //更新订单表
            List<MobileOrder> wxOrders = mobileOrderMapper.selectList(new LambdaQueryWrapper<MobileOrder>().eq(MobileOrder::getOutTradeNo, req_seq_id));
            // The order is found by outTradeNo equal to req_seq_id; when several match, only the
            // first drives the handling below.
            if(CollectionUtils.isEmpty(wxOrders)){
                log.info("查无此单，交易流水号：{}", req_seq_id);
                return "fail";
            }
            MobileOrder wxOrder = wxOrders.get(0);
            // A repeated notice for an order already marked paid is acknowledged with "success"
            // before trans_stat is even read.
            if(OrderStatus.paid.name().equals(wxOrder.getStatus())){
                return "success";
            }
            if("S".equals(trans_stat)){
                log.info("交易成功");
                // 只有把未支付改为已支付的那次通知才执行后续处理，重复通知直接应答
                if (mobileOrderMapper.update(null, new LambdaUpdateWrapper<MobileOrder>().set(MobileOrder::getStatus, OrderStatus.paid.name())
                        .eq(MobileOrder::getOutTradeNo, req_seq_id).eq(MobileOrder::getStatus, OrderStatus.unpaid.name())) == 0) {
                    return "success";
                }

               // 修改设备的状态，扫码支付
                if(wxOrder.getOrderType()!=null&&wxOrder.getOrderType()==1){
                    // Order type 1 goes to scanPay, type 3 to coursePay, type 4 to vipRecharge and
                    // type 6 to activeMember.
                    scanPay(wxOrder);
                        return "success";
                }
                    //⭐⭐⭐⭐⭐⭐⭐⭐⭐下单购买课程回调场景⭐⭐⭐⭐⭐⭐⭐⭐⭐
                if(wxOrder.getOrderType()!=null&&wxOrder.getOrderType()==3){
                    coursePay(wxOrder);
                    return "success";
                }
                if(wxOrder.getOrderType()!=null&&wxOrder.getOrderType()==4){
                    vipRecharge(wxOrder);
                    return "success";
                }
                if(wxOrder.getOrderType()!=null&&wxOrder.getOrderType()==6){
                   // Type 6 has no early return and reaches the shared "success" below.
                   activeMember(wxOrder);
                }




                // Orders of any other type, or with a null type, are only marked paid by the
                // conditional update above.
                return "success";
            }else if("F".equals(trans_stat)){
                log.info("交易失败");
                // A trans_stat that is neither "S" nor "F" skips both branches and reaches the
                // final "fail".
                return "fail";
            }


        } catch (UnsupportedEncodingException e) {
            log.error("支付回调解码失败", e);
            return "fail";
        }

          return "fail";
    }

/*
    * 添加会员
*/
    private   void activeMember(MobileOrder wxOrder){
        // The status is already paid from the conditional update in callback; this updateById also
        // records payTime.
        wxOrder.setStatus(OrderStatus.paid.name());
        wxOrder.setPayTime(LocalDateTime.now());

        mobileOrderMapper.updateById(wxOrder);

        MobileAppUser wxUser = mobileAppUserMapper.selectOne(new LambdaQueryWrapper<MobileAppUser>()
                .eq(MobileAppUser::getId, wxOrder.getMobileUserId()));
        // The user row must exist for the order's mobileUserId, or this call throws and the
        // surrounding transaction rolls back.
        wxUser.setHasMember(1);
        mobileAppUserMapper.updateById(wxUser);
    }
    //扫码支付成功逻辑，修改订单数据和设备数据，并将理疗用户加入缓存
    private void scanPay(MobileOrder wxOrder) {
        // The device row must exist, since its storeId is copied onto the order before the order
        // is saved.
        wxOrder.setStatus(OrderStatus.paid.name());
        Device device =  deviceMapper.selectById(wxOrder.getDeviceId());

        //门店id
        wxOrder.setStoreId(device.getStoreId());

        //完成支付时间
        wxOrder.setPayTime(LocalDateTime.now());
        mobileOrderMapper.updateById(wxOrder);
        //开锁 修改设备表数据 status为1；force_pay为2
        device.setDeviceId(wxOrder.getDeviceId());
        device.setStatus("1");
        device.setForcePay(2);
        // Saves status "1" and forcePay 2 on the device row.
        deviceMapper.updateById(device);
   /*
      成功将理疗用户加入缓存
   */
        try {
            // Maps "deviceId:" plus the device id to the paying user id for 24 hours; a Redis
            // failure is only logged, so the order and device changes still commit.
            redisTemplate.opsForValue().set("deviceId:" + device.getDeviceId(), wxOrder.getMobileUserId(), 24, TimeUnit.HOURS);
        } catch (Exception e) {
            log.info("将理疗用户加入缓存发生异常,{}", e.getMessage());
        }
    }

    /**
     * Credits a single store with its share: totalPrice × profitSharingPercentage / 100, cut to
     * two decimals by rounding down, e.g. 99.99 at 15 gives 1499.85 / 100 = 14.9985 → 14.99. The
     * store account is created when missing, otherwise the share is added to it.
     */
    private void singleFz(MobileOrder wxOrder, JkStore jkStore) {
        //查询门店账户表，没有则插入，有则修改
        StoreAccount storeAccount = storeAccountMapper.selectOne(new LambdaQueryWrapper<StoreAccount>()
                .eq(StoreAccount::getStoreId, jkStore.getId()));
        if (Objects.isNull(storeAccount)) {
            //插入
            StoreAccount account = new StoreAccount();
            account.setStoreId(jkStore.getId());
            // 直接设置余额和可用余额
            BigDecimal amount = wxOrder.getTotalPrice().multiply(jkStore.getProfitSharingPercentage())
                    .divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.DOWN);
            log.info("门店ID->{},分得的金额是：{}，=================", jkStore.getId(), amount);
            // 设置余额和可用余额
            account.setBalance(amount); // 余额
            account.setAvailableBalance(amount); // 可用余额
            // A new account starts with balance and available balance both equal to the share and
            // nothing frozen.
            account.setFreezeBalance(BigDecimal.valueOf(0.0)); // 冻结余额
            storeAccountMapper.insert(account);
        } else {
            //计算分账金额**************
            BigDecimal amount = wxOrder.getTotalPrice().multiply(jkStore.getProfitSharingPercentage())
                    .divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.DOWN);
            // 更新余额
            BigDecimal balance = storeAccount.getBalance().add(amount);
            // An existing account gets the share added to balance and available balance; its
            // frozen balance is left unchanged.
            BigDecimal avaBalance = storeAccount.getAvailableBalance().add(amount);

            log.info("门店ID->{},分得的金额是：{}，+++++++++++++++++++", jkStore.getId(), amount);
            // 设置余额和可用余额
            storeAccount.setBalance(balance); // 余额
            storeAccount.setAvailableBalance(avaBalance); // 可用余额
            // 写入数据库
            storeAccountMapper.updateById(storeAccount);
        }
    }

    /**
     * Splits a store's share between the main store and its child accounts. The share is computed
     * as in singleFz; each child gets its own percentage of it, and the main store gets what is
     * left of 100 percent. Each part is rounded down separately, e.g. share 14.99 with children at
     * 30 and 20: children get 4.49 and 2.99, main 50% gets 7.49, so 0.02 of the share is not
     * credited.
     */
    private void multipleFz(MobileOrder wxOrder, JkStore jkStore, List<ChildStoreAccount> childStoreAccounts) {
        //查询门店账户表，没有则插入，有则修改
        StoreAccount storeAccount = storeAccountMapper.selectOne(new LambdaQueryWrapper<StoreAccount>()
                .eq(StoreAccount::getStoreId, jkStore.getId()));
        //将主门店的分账金额计算

        if (Objects.isNull(storeAccount)) {
            //新增
            StoreAccount account = new StoreAccount();
            account.setStoreId(jkStore.getId());
            //分账总金额
            BigDecimal amount = wxOrder.getTotalPrice().multiply(jkStore.getProfitSharingPercentage())
                    .divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.DOWN);
            // 计算所有从属门店的分账比例之和
            BigDecimal totalPercent = new BigDecimal("0.00");
            // Sums the child percentages, e.g. 30 + 20 = 50, leaving 100 − 50 = 50 percent for the
            // main store.
            for (ChildStoreAccount childStoreAccount : childStoreAccounts) {
                totalPercent = totalPercent.add(childStoreAccount.getPercentage());
            }
             //从总数中去掉（从属门店），剩下的就是主门店分得的比例数
            BigDecimal surPercent = new BigDecimal("100.00").subtract(totalPercent);
            /**
             * 计算主门店在本次订单中的分账金额
             */
            BigDecimal masterStoreAmount = amount.multiply(surPercent)
                    .divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.DOWN);
              //主账户记录分账金额。
            log.info("多方分账，主门店门店ID->{},分得的金额是：{}，", jkStore.getId(), masterStoreAmount);
            account.setBalance(masterStoreAmount);
            account.setAvailableBalance(masterStoreAmount);
            account.setFreezeBalance(BigDecimal.valueOf(0.0));
            storeAccountMapper.insert(account);
            //累加从属门店的分账金额
            for (ChildStoreAccount childStoreAccount : childStoreAccounts) {
                // Child shares are taken from the whole store share, not from the main store's
                // remainder.
                BigDecimal b = amount.multiply(childStoreAccount.getPercentage())
                        .divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.DOWN);
                childStoreAccount.setAccountBalance(childStoreAccount.getAccountBalance().add(b));
            }
            //写入数据库
            childStoreAccountMapper.updateById(childStoreAccounts);
        } else {
            //主存在在则直接加减就行，不用新增
            //分账总金额
            BigDecimal amount = wxOrder.getTotalPrice().multiply(jkStore.getProfitSharingPercentage())
                    .divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.DOWN);
            // 计算所有从属门店的分账比例之和
            BigDecimal totalPercent = new BigDecimal("0.00");
            for (ChildStoreAccount childStoreAccount : childStoreAccounts) {
                totalPercent = totalPercent.add(childStoreAccount.getPercentage());
            }
            //从总数中去掉（从属门店），剩下的就是主门店分得的比例数
            BigDecimal surPercent = new BigDecimal("100.00").subtract(totalPercent);
            /**
             * 计算主门店在本次订单中的分账金额
             */
            BigDecimal masterStoreAmount = amount.multiply(surPercent)
                    .divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.DOWN);
            //主账户记录分账金额。
            log.info("多方分账，主门店门店ID->{},分得的金额是：{}，", jkStore.getId(), masterStoreAmount);
            //主门店更新余额
            storeAccount.setBalance(storeAccount.getBalance().add(masterStoreAmount));
            //主门店可用余额
           storeAccount.setAvailableBalance(storeAccount.getAvailableBalance().add(masterStoreAmount));
            //写入数据库
            storeAccountMapper.updateById(storeAccount);

            //累加从属门店的分账金额
            for (ChildStoreAccount childStoreAccount : childStoreAccounts) {
                BigDecimal b = amount.multiply(childStoreAccount.getPercentage())
                        .divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.DOWN);
                childStoreAccount.setAccountBalance(childStoreAccount.getAccountBalance().add(b));
            }
            //写入数据库
            childStoreAccountMapper.updateById(childStoreAccounts);

        }




    }

    /**
     *⭐⭐⭐⭐⭐⭐⭐⭐⭐下单购买课程回调场景⭐⭐⭐⭐⭐⭐⭐⭐⭐
     * @param wxOrder
     */
    private void coursePay(MobileOrder wxOrder) {
        // Records payTime on the order, then grants the course to the buyer.
        wxOrder.setStatus(OrderStatus.paid.name());
        //完成支付时间
        wxOrder.setPayTime(LocalDateTime.now());
        mobileOrderMapper.updateById(wxOrder);
        // The user row must exist for the order's mobileUserId, or reading its id throws and the
        // transaction rolls back.
        MobileAppUser wxUser = mobileAppUserMapper.selectOne(new LambdaQueryWrapper<MobileAppUser>()
                .eq(MobileAppUser::getId, wxOrder.getMobileUserId()));
        //将该课程加入用户的课程列表
        MobileUserHaveCourse userHaveCourse = new MobileUserHaveCourse();
        userHaveCourse.setBuyTime(LocalDateTime.now());
        userHaveCourse.setMobileUserId(wxUser.getId());
        userHaveCourse.setCourseId(wxOrder.getCourseId());
        userHaveCourse.setStatus(1);//正常
        // One ownership row is inserted per successful notice; the conditional update in callback
        // keeps repeat notices from reaching this point.
        mobileUserHaveCourseMapper.insert(userHaveCourse);
    }

    /***
     * 会员充值成功回调
     * @param wxOrder
     */
    public void vipRecharge(MobileOrder wxOrder) {
        // Marks the order paid, sets the recharge record's payStatus to 1, and credits the user's
        // balance.
        wxOrder.setStatus(OrderStatus.paid.name());
        //完成支付时间
        wxOrder.setPayTime(LocalDateTime.now());
        mobileOrderMapper.updateById(wxOrder);
        // The recharge record is found by the order's orderId and must exist, or the next line
        // throws and the transaction rolls back.
        WxVipRecharge vipRecharge = vipRechargeMapper.selectOne(new LambdaQueryWrapper<WxVipRecharge>().eq(WxVipRecharge::getOrderId, wxOrder.getOrderId()));
        //修改充值记录表的状态为1
        vipRecharge.setPayStatus(1);
        vipRechargeMapper.updateById(vipRecharge);
        //查询用户会员余额，有则累加，没有则新增
        BigDecimal totalAmount = vipRecharge.getRechargeAmount().add(vipRecharge.getPresentAmount());
        //查询会员余额表
        MobileAppUserAccount wxUserAccount = mobileAppUserAccountMapper.selectOne(new LambdaQueryWrapper<MobileAppUserAccount>()
                .eq(MobileAppUserAccount::getMobileUserId, wxOrder.getMobileUserId()));
        // The credit is rechargeAmount plus presentAmount, e.g. 100 + 20 = 120, either as the
        // balance of a newly created account or added to the existing balance.
        if(Objects.isNull(wxUserAccount)){
            //新增一条数据
            MobileAppUserAccount account = new MobileAppUserAccount();
            account.setAccountBalance(totalAmount);
            account.setMobileUserId(  wxOrder.getMobileUserId());
            mobileAppUserAccountMapper.insert(account);
        }else{
            //累加
            wxUserAccount.setAccountBalance(wxUserAccount.getAccountBalance().add(totalAmount));
            mobileAppUserAccountMapper.updateById(wxUserAccount);
        }



    }

}
