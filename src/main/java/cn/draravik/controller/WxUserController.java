/*
 * Serves the mini-program user endpoints under /applet/user for QR codes, trial questionnaires,
 * profile and role changes, addresses, refunds, prices and account data. Most handlers first
 * resolve the caller with JkSecurityUtil.getCurrentUser on the request, then read or write that
 * caller's rows through MyBatis-Plus mappers. Before an address or order changes, the caller's id
 * is compared with the owner id stored on that row. The role switch updates the database row and
 * also rewrites the Redis entry under CACHE_TOKEN_KEY plus phone number, so the stored user object
 * carries the new type. Address saves demote the previous default address (0 means default, 1
 * means not default) before the new or edited one becomes default.
 */
package cn.draravik.controller;

import cn.draravik.config.JkProperties;
import cn.draravik.constant.WxConstant;
import cn.draravik.entity.po.GrfPj;
import cn.draravik.entity.po.JkPhysio;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.MobileAppUserAccount;
import cn.draravik.entity.po.MobileOrder;
import cn.draravik.entity.po.MobileUserAddress;
import cn.draravik.entity.po.RechargePackage;
import cn.draravik.entity.po.SysDict;
import cn.draravik.entity.po.UserFreeTrialInfo;
import cn.draravik.entity.vo.ReportReqVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.enums.OrderAfterSaleStatus;
import cn.draravik.enums.OrderStatus;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.GrfPjMapper;
import cn.draravik.mapper.MobileAppUserAccountMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.mapper.MobileUserAddressMapper;
import cn.draravik.mapper.RechargePackageMapper;
import cn.draravik.mapper.SysDictMapper;
import cn.draravik.mapper.UserFreeTrialInfoMapper;
import cn.draravik.service.JkPhysioService;
import cn.draravik.utils.JkSecurityUtil;
import cn.draravik.utils.QRcodeUtil;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @Description : 用户相关
 */
@RestController
@RequestMapping("/applet/user")
public class WxUserController {

    private static final Logger log = LoggerFactory.getLogger(WxUserController.class);

    @Resource
    private MobileAppUserMapper mobileAppUserMapper;

    @Resource
    private MobileUserAddressMapper mobileUserAddressMapper;

    @Resource
    private MobileOrderMapper mobileOrderMapper;

    @Resource
    private SysDictMapper sysDictMapper;

    @Resource
    private GrfPjMapper grfPjMapper;

    @Resource
    private MobileAppUserAccountMapper mobileAppUserAccountMapper;

    @Resource
    private RechargePackageMapper rechargePackageMapper;

    @Resource
    private JkPhysioService jkPhysioService;

    /**
     * The kryo-backed template used by switchIdType to store the MobileAppUser object under
     * CACHE_TOKEN_KEY plus phone number.
     */
    @Autowired
    @Qualifier("kryoRedisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Supplies getTokenExpireTime, read as a number of days when switchIdType rewrites the cached
     * user.
     */
    @Resource
    private JkProperties jkProperties;

    /**
     * Lookups by user id use selectOne, which MyBatis-Plus rejects when more than one row matches,
     * so saveFreeTrialInfo refuses a second row per user.
     */
    @Resource
    private UserFreeTrialInfoMapper userFreeTrialInfoMapper;

    /**
     * 首次体验功能根据用户ID生成二维码
     */
    @GetMapping("/freeTrialQRcode")
    public void freeTrial(HttpServletResponse response, HttpServletRequest request) {
        log.info("获取二维码");
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }
        // The QR payload is a fixed prefix followed by the numeric user id, for example id 42
        // gives "hello,userId=42"; the image is written straight to the response, so the method
        // returns nothing.
        String url = "hello,userId=" + currentUser.getId();
        QRcodeUtil.generateQrcode(response, url, null);
    }

    /**
     * 查询用户是否已存在体验问卷数据
     */
    @GetMapping("/checkFreeTrial")
    public ResultData<JSONObject> checkFree(HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // flag below is 1 when this user already has a questionnaire row and 0 otherwise.
        UserFreeTrialInfo userFreeTrialInfo = userFreeTrialInfoMapper.selectOne(new LambdaQueryWrapper<UserFreeTrialInfo>().eq(UserFreeTrialInfo::getUserId, currentUser.getId()));
        // Reads the user row from the database rather than the object from getCurrentUser, so
        // firstTrial reflects the stored freeTrial column.
        MobileAppUser user = mobileAppUserMapper.selectById(currentUser.getId());
        ResultData<JSONObject> resultData = new ResultData<>();
        JSONObject jsonObject = new JSONObject();
        resultData.setCode(200);
        if (Objects.isNull(userFreeTrialInfo)) {
            jsonObject.put("flag", 0);
        } else {
            jsonObject.put("flag", 1);
        }

        jsonObject.put("firstTrial", user.getFreeTrial());
        resultData.setData(jsonObject);
        return resultData;
    }

    /**
     * 存储用户信息，不存在，表示从来没有进行体验
     */
    @PostMapping("/saveFreeTrialInfo")
    public ResultData saveFreeTrialInfo(HttpServletRequest request, @RequestBody UserFreeTrialInfo info) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        UserFreeTrialInfo userFreeTrialInfo = userFreeTrialInfoMapper.selectOne(new LambdaQueryWrapper<UserFreeTrialInfo>().eq(UserFreeTrialInfo::getUserId, currentUser.getId()));
        // Rejecting a repeat save keeps at most one trial row per user, which the selectOne calls
        // here depend on.
        if (Objects.nonNull(userFreeTrialInfo)) {
            throw new ServiceException("用户已存在数据");
        }
        // The owner id and creation time come from the session and the clock, overriding whatever
        // the client sent in the body.
        info.setUserId(currentUser.getId());
        info.setCreateTime(LocalDateTime.now());
        userFreeTrialInfoMapper.insert(info);
        return ResultData.success();
    }

    @PostMapping("/editUserInfo")
    public ResultData editUserInfo(@RequestBody MobileAppUser user) {
        // This handler takes no request parameter, so it fetches the current servlet request from
        // the thread-bound context.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }
        // 只能修改自己的信息
        if (user.getId() != null && !currentUser.getId().equals(user.getId())) {
            throw new ServiceException(403, "无权访问");
        }
        // Forcing the id means updateById always targets the caller's row, even when the body
        // carries no id.
        user.setId(currentUser.getId());
        // 身份切换通过 switchIdType 完成
        user.setUserType(null);
        // With the MyBatis-Plus default field strategy, null fields are skipped, so the nulled
        // userType leaves the stored type untouched.
        mobileAppUserMapper.updateById(user);
        return ResultData.success();
    }

    /**
     * 获取用户身份
     * 只判断是否在康复师表存在
     */
    @GetMapping("/getUserIdType")
    public ResultData<Integer> getUserIdType(HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }
        // Identity is matched by the caller's phone number against the physio telephone column; a
        // match returns 1, no match returns 0.
        JkPhysio one = jkPhysioService.getOne(new LambdaQueryWrapper<JkPhysio>().eq(JkPhysio::getPhysioTel, currentUser.getPhoneNumber()));
        ResultData<Integer> data = new ResultData<>();
        data.setCode(200);
        if (Objects.isNull(one)) {
            // 只拥有用户身份
            data.setData(0);
        } else {
            data.setData(1);
        }
        return data;
    }

    /**
     * 用户和医生身份切换
     */
    @PostMapping("/switchIdType")
    public ResultData switchIdType(HttpServletRequest request, @RequestParam("type") String type) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }
        // Only the codes "C" and "P" are accepted; anything else throws before either the database
        // or the cache is touched.
        if (type.equals("C") || type.equals("P")) {
            // Setting the type on the session object lets the cache write below store the new type
            // along with the rest of that object.
            currentUser.setUserType(type);
            // 只写入身份，缓存的用户信息可能已过时
            MobileAppUser user = new MobileAppUser();
            user.setId(currentUser.getId());
            user.setUserType(type);
            mobileAppUserMapper.updateById(user);
        } else {
            throw new ServiceException("未知的身份类型");
        }
        // The old entry is removed and then replaced with a fresh entry whose expiry is
        // tokenExpireTime days, so a successful switch also restarts that cache entry's lifetime.
        redisTemplate.delete(WxConstant.CACHE_TOKEN_KEY + currentUser.getPhoneNumber());
        redisTemplate.opsForValue().set(WxConstant.CACHE_TOKEN_KEY + currentUser.getPhoneNumber(), currentUser, jkProperties.getTokenExpireTime().intValue(), TimeUnit.DAYS);
        return ResultData.success();
    }

    /**
     * 问卷结果返回给用户表,并且返回应该拍几张照片
     *
     */
    @PostMapping("/rememberDia")
    public ResultData<Integer> rememberDia(HttpServletRequest request, @Validated @RequestBody ReportReqVO vo) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }
        // 用户信息存储
        MobileAppUser user = new MobileAppUser();
        user.setId(currentUser.getId());
        user.setSymptom(vo.getReport());
        user.setAge(vo.getAge());
        user.setHeight(vo.getHeight());
        user.setWeight(vo.getWeight());
        user.setGender(vo.getGender());
        user.setPainNumber(vo.getPainNumber());
        mobileAppUserMapper.updateById(user);

        // 返回报告应该拍的照片张数
        List<String> integers = Lists.newArrayList("1", "2", "4", "5", "7", "8", "10", "11", "12", "13");

        // t starts at 2 and drops to 1 only when every pain id is in the list above and both code1
        // and code2 equal "000".
        int t = 2;
        boolean b = false;
        // 拿出报告条数进行分析
        if (vo.getPainNumber().contains(",")) {
            List<String> ids = Arrays.asList(vo.getPainNumber().split(","));
            for (String id : ids) {
                if (!integers.contains(id)) {
                    b = true;
                    break;
                }
            }
            if (!b && "000".equals(vo.getCode1()) && "000".equals(vo.getCode2())) {
                t = 1;
            }
        } else {
            // Single-id case: "5" with both codes "000" gives t = 1, while "3" keeps t = 2
            // whatever the codes.
            if (!integers.contains(vo.getPainNumber())) {
                b = true;
            } else {
                if ("000".equals(vo.getCode1()) && "000".equals(vo.getCode2())) {
                    t = 1;
                }
            }
        }

        ResultData<Integer> data = new ResultData<>();
        data.setCode(200);
        data.setData(t);
        return data;
    }


    /**
     * 地址列表
     */
    @GetMapping("/addresses")
    public List<MobileUserAddress> addresses(HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }
        // Returns every address owned by the caller, or an empty list when there are none.
        return mobileUserAddressMapper.selectList(new LambdaQueryWrapper<MobileUserAddress>()
                .eq(MobileUserAddress::getMobileUserId, currentUser.getId()));
    }

    /**
     * 新增或修改地址
     * 返回地址id
     */
    @PostMapping("/addOrUpdateAddress")
    public int addOrUpdateAddress(@RequestBody MobileUserAddress address, HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (currentUser == null) {
            throw new ServiceException(401, "登陆已过期");
        }

        // 只能添加或者修改自己地址
        if (!currentUser.getId().equals(address.getMobileUserId())) {
            throw new ServiceException(403, "无权访问");
        }
        // For an edit, the stored row's owner is checked too, so a caller cannot overwrite another
        // user's address by sending its id.
        if (address.getAddressId() != null) {
            MobileUserAddress stored = mobileUserAddressMapper.selectById(address.getAddressId());
            if (Objects.nonNull(stored) && !currentUser.getId().equals(stored.getMobileUserId())) {
                throw new ServiceException(403, "无权访问");
            }
        }

        List<MobileUserAddress> wxUserAddresses = mobileUserAddressMapper.selectList(new LambdaQueryWrapper<MobileUserAddress>()
                .eq(MobileUserAddress::getMobileUserId, currentUser.getId()));
        // A user's first address is forced to be the default.
        if (CollectionUtils.isEmpty(wxUserAddresses)) {
            address.setDefaultAddr(0);
        }
        // New default address: the existing default, if any, is set to 1 before the insert so only
        // one default remains.
        if (address.getAddressId() == null && Objects.equals(address.getDefaultAddr(), 0)) {
            // 添加新的地址，当前地址是默认的，那么找到之前是默认的地址，将其设置为非默认的
            MobileUserAddress one = mobileUserAddressMapper.selectOne(new LambdaQueryWrapper<MobileUserAddress>()
                    .eq(MobileUserAddress::getMobileUserId, currentUser.getId())
                    .eq(MobileUserAddress::getDefaultAddr, 0));
            if (Objects.nonNull(one)) {
                one.setDefaultAddr(1);
                mobileUserAddressMapper.updateById(one);
            }
        }
        // Editing an address into the default: the old default is demoted only when this address
        // is not already the default, which avoids demoting the row being saved.
        if (address.getAddressId() != null && Objects.equals(address.getDefaultAddr(), 0)) {
            // 修改当前地址，要设置成默认的，将原先默认的设为否
            MobileUserAddress userAddress = mobileUserAddressMapper.selectById(address.getAddressId());
            if (Objects.isNull(userAddress)) {
                throw new ServiceException("no this address");
            }
            if (userAddress.getDefaultAddr() != 0) {
                MobileUserAddress one = mobileUserAddressMapper.selectOne(new LambdaQueryWrapper<MobileUserAddress>()
                        .eq(MobileUserAddress::getMobileUserId, currentUser.getId())
                        .eq(MobileUserAddress::getDefaultAddr, 0));
                if (Objects.nonNull(one)) {
                    one.setDefaultAddr(1);
                    mobileUserAddressMapper.updateById(one);
                }
            }
        }
        // Inserts get a creation time and updates get an update time, chosen by whether the body
        // carries an address id.
        if (address.getAddressId() == null) {
            address.setCreateTime(LocalDateTime.now());
        } else {
            address.setUpdateTime(LocalDateTime.now());
        }
        // insertOrUpdate inserts when addressId is null and otherwise updates by id; the returned
        // id is read back from the entity after the save.
        mobileUserAddressMapper.insertOrUpdate(address);
        return address.getAddressId();
    }

    @PostMapping("/deleteAddr")
    public int deleteAddr(@RequestParam("addressId") Integer addressId,
                          HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (currentUser == null) {
            throw new ServiceException(401, "登陆已过期");
        }

        // The row is loaded first so that its owner can be checked; the return value is the count
        // of deleted rows.
        MobileUserAddress userAddress = mobileUserAddressMapper.selectById(addressId);
        if (Objects.isNull(userAddress)) {
            throw new ServiceException("地址不存在");
        }

        // 只能删除自己地址
        if (!currentUser.getId().equals(userAddress.getMobileUserId())) {
            throw new ServiceException(403, "无权访问");
        }
        return mobileUserAddressMapper.deleteById(addressId);
    }

    /**
     * 申请退款，包括退货
     * 退货，需要填入物流单号
     */
    @PostMapping("/applyRefund")
    public int applyRefund(@RequestBody MobileOrder order, HttpServletRequest request) {
        // The order is loaded before the caller is checked, so an unknown id reports the missing
        // order even for an anonymous request.
        MobileOrder mobileOrder = mobileOrderMapper.selectById(order.getOrderId());
        if (Objects.isNull(mobileOrder)) {
            throw new ServiceException("查无此单");
        }
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // Only the order's owner may apply; a missing session and a foreign order both give the
        // same error.
        if (currentUser != null && currentUser.getId().equals(mobileOrder.getMobileUserId())) {
            mobileOrder.setApplyRefundTime(LocalDateTime.now());
            mobileOrder.setRefundReason(order.getRefundReason());
            mobileOrder.setRefundTrackingNumber(order.getRefundTrackingNumber());
            // 只能申请仅退款或退货退款
            if (!OrderAfterSaleStatus.ONLY_TUI_KUAN.getKey().equals(order.getAfterSaleStatus())
                    && !OrderAfterSaleStatus.TUI_HUO_TUI_KUAN.getKey().equals(order.getAfterSaleStatus())) {
                throw new ServiceException("售后状态错误");
            }
            mobileOrder.setAfterSaleStatus(order.getAfterSaleStatus());
        } else {
            throw new ServiceException("无权访问");
        }
        // Writes the loaded order back with the new refund fields and returns the count of updated
        // rows.
        return mobileOrderMapper.updateById(mobileOrder);
    }

    /**
     * 如果退款，需要填入退款原因
     */
    @PostMapping("/refundReason")
    public int refundReason(@RequestParam("orderId") String orderId, @RequestParam("reason") String reason, HttpServletRequest request) {
        // Only the refund reason changes; the rest of the loaded order is written back as it was
        // read.
        MobileOrder mobileOrder = mobileOrderMapper.selectById(orderId);
        if (Objects.isNull(mobileOrder)) {
            throw new ServiceException("无此订单");
        }
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (currentUser != null && currentUser.getId().equals(mobileOrder.getMobileUserId())) {
            mobileOrder.setRefundReason(reason);
        } else {
            throw new ServiceException("无权访问");
        }
        return mobileOrderMapper.updateById(mobileOrder);
    }

    /**
     * 查询支付记录,在进行GRF扫描的时候
     * 如果该用户存在已支付记录，表示不是首次体验，按所选套餐返回价格
     */
    @GetMapping("/getGrfScanPrice")
    public ResultData getGrfScanPrice(HttpServletRequest request,
                                      @RequestParam(value = "id", required = false) Integer id) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // Counts earlier paid orders of type 1 for the caller to decide whether this is the first
        // GRF scan.
        List<MobileOrder> wxOrders = mobileOrderMapper.selectList(new LambdaQueryWrapper<MobileOrder>().eq(MobileOrder::getMobileUserId, currentUser.getId())
                .eq(MobileOrder::getStatus, OrderStatus.paid.name())
                .eq(MobileOrder::getOrderType, 1));
        ResultData<String> data = new ResultData<>();
        // No such order means a first trial: the price is the dict value of type "grf", or "99"
        // when that dict row is absent.
        if (CollectionUtils.isEmpty(wxOrders)) { // 首次体验，查询字典中的体验价格
            data.setCode(200);
            SysDict sysDict = sysDictMapper.selectOne(new LambdaQueryWrapper<SysDict>().eq(SysDict::getDictType, "grf"));
            data.setData(Objects.nonNull(sysDict) ? sysDict.getDictValue() : "99");
            return data;
        }

        // 说明不是首次体验
        if (id == null) {
            throw new ServiceException("您不是首次体验用户！");
        }
        GrfPj grfPj = grfPjMapper.selectById(id);
        data.setCode(200);
        data.setData(grfPj.getPrice().toString());
        return data;
    }

    /**
     * GRF金额拍摄套餐
     */
    @GetMapping("/getGrfPrice")
    public List<GrfPj> list() {
        // A null wrapper makes selectList return every package row without filtering.
        return grfPjMapper.selectList(null);
    }


    /**
     * 查看当前用户账户余额
     */
    @GetMapping("/getAccountBalance")
    public MobileAppUserAccount account(HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        MobileAppUserAccount account = mobileAppUserAccountMapper.selectOne(new LambdaQueryWrapper<MobileAppUserAccount>().eq(MobileAppUserAccount::getMobileUserId, currentUser.getId()));
        // When the caller has no account row, an empty account object is returned instead of null.
        if (account == null) {
            return new MobileAppUserAccount();
        }
        return account;
    }

    /**
     * 查看会员充值套餐
     */
    @GetMapping("/getVipRechargePackage")
    public List<RechargePackage> rechargePackages() {
        // Returns all recharge package rows without filtering.
        return rechargePackageMapper.selectList(null);
    }
}
