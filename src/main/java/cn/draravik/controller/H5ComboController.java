/*
 * Lets an H5 page redeem a prepaid combo on a device in three calls: sendPhoneCode, then
 * getCombos, then writeOff. sendPhoneCode texts a six-digit code and caches it in Redis for five
 * minutes. getCombos spends that code, lists the user's combo orders on the device, and returns
 * the AES-encrypted phone number in the Authorization header. writeOff expects that value back in
 * a Token header and decrypts it to find the order by id and phone. It then records a treatment,
 * marks the device busy, caches the user id under the device for ten minutes and sets the order to
 * verified.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.Combo;
import cn.draravik.entity.po.Device;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.MobileOrder;
import cn.draravik.entity.po.PhysioSchedules;
import cn.draravik.entity.po.UserDeviceTreatRecord;
import cn.draravik.entity.vo.ComboVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.enums.OrderStatus;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.mapper.PhysioSchedulesMapper;
import cn.draravik.mapper.UserDeviceTreatRecordMapper;
import cn.draravik.service.ComboService;
import cn.draravik.service.DeviceService;
import cn.draravik.utils.AESUtil;
import cn.draravik.utils.SendSmsUtil;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * CORS allows credentials from the listed origins and exposes the Authorization header, so page
 * script there can read the token getCombos sets.
 */
@RestController
@RequestMapping("/h5")
@CrossOrigin(origins = {"http://h5.clinic.example:9000", "http://clinic.example",
        "http://clinic.example:9000", "http://203.0.113.10:8080"}, allowCredentials = "true",
        exposedHeaders = {HttpHeaders.AUTHORIZATION})
public class H5ComboController {
    private static final Logger log = LoggerFactory.getLogger(H5ComboController.class);

    @Resource
    private MobileOrderMapper mobileOrderMapper;
    @Resource
    private ComboService comboService;
    @Resource
    private MobileAppUserMapper mobileAppUserMapper;
    // Holds verification codes under "h5:" plus the phone number, and the user id of the latest
    // write-off under "device:" plus the device id.
    @Autowired
    @Qualifier("kryoRedisTemplate")
    private RedisTemplate<String, Object> redisTemplate;
    @Resource
    private UserDeviceTreatRecordMapper treatRecordMapper;
    @Resource
    private DeviceService deviceService;
    @Resource
    private PhysioSchedulesMapper physioSchedulesMapper;


    /**
     * 校验手机验证码后，返回用户在该设备上已支付或待核销的套餐
     * @param deviceId
     * @return
     */
    @GetMapping("/getCombos")
    public List<ComboVO> getCombos(HttpServletResponse response,
                                   @RequestParam("deviceId") String deviceId,
                                   @RequestParam("phoneNumber") String phoneNumber,
                                   @RequestParam("code") String code
    ) {
        log.info("deviceId={},phoneNumber={}", deviceId, phoneNumber);
        // Checking the code first stops a wrong code before any query. Because a match deletes it,
        // a correct code is spent even if the user or order checks below fail.
        this.validatePhoneCode(phoneNumber, code);

        MobileAppUser one = mobileAppUserMapper.selectOne(new LambdaQueryWrapper<MobileAppUser>()
                .eq(MobileAppUser::getPhoneNumber, phoneNumber));

        if (Objects.isNull(one)) {
            throw new ServiceException("您不是示例健康微信小程序的用户");
        }
        // Only orders of this user on this device that carry a combo and are paid or awaiting
        // write-off qualify. An empty result is rejected rather than returned as an empty list.
        List<MobileOrder> wxOrders = mobileOrderMapper.selectList(new LambdaQueryWrapper<MobileOrder>()
                .eq(MobileOrder::getMobileUserId, one.getId())
                .eq(MobileOrder::getDeviceId, deviceId)
                .in(MobileOrder::getStatus, OrderStatus.paid.name(), OrderStatus.unverified.name())
                .isNotNull(MobileOrder::getComboId));
        if (CollectionUtils.isEmpty(wxOrders)) {
            throw new ServiceException("抱歉，您在此设备上没有购买套餐");
        }

        // If encryption throws, the error is logged and the header carries the phone number
        // unencrypted.
        String encrypt = phoneNumber;
        try {
            encrypt = AESUtil.encrypt(phoneNumber);
        } catch (Exception e) {
            log.error("手机号加密异常", e);
        }
        response.setHeader(HttpHeaders.AUTHORIZATION, encrypt);
        response.setHeader("Access-Control-Expose-Headers", HttpHeaders.AUTHORIZATION);

        List<ComboVO> list = new ArrayList<>();
        // Each order costs one combo lookup; the order id is added so the client can pass it to
        // writeOff. Spring's copyProperties rejects a null source, so an order whose combo is
        // missing ends the request with an exception.
        for (MobileOrder wxOrder : wxOrders) {
            Combo combo = comboService.getById(wxOrder.getComboId());
            ComboVO vo = new ComboVO();
            BeanUtils.copyProperties(combo, vo);
            vo.setOrderId(wxOrder.getOrderId());
            list.add(vo);
        }
        return list;
    }

    @GetMapping("/sendPhoneCode")
    public ResultData sendPhoneCode(@RequestParam("phoneNumber") String phoneNumber) {
        // nextInt(1000000) yields 0 to 999999 and %06d pads to six digits, so 4271 becomes
        // "004271".
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        try {
            String s = SendSmsUtil.sendPhoneCode(phoneNumber, code);
            JSONObject res = JSONObject.parseObject(s);
            Integer statusCode = res.getInteger("statusCode");
            // Only a reply whose statusCode is 200 stores the code, replacing any earlier code for
            // the number. A missing or other status returns failure without caching anything.
            if (statusCode != null && statusCode == 200) {
                redisTemplate.opsForValue().set("h5:" + phoneNumber, code, 300, TimeUnit.SECONDS);
                return ResultData.success();
            } else {
                return ResultData.failure(500, "验证码发送失败");
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            throw new ServiceException("验证码发送失败");
        }

    }

    /**
     * 核销
     * @param orderId
     * @return 修改成功条数 1 或 0
     */
    @GetMapping("/writeOff")
    public int writeOff(HttpServletRequest request, @RequestParam("orderId") String orderId) {
        // A blank, undecryptable or unmatched token all give the same "No permission" error.
        String encrypt = request.getHeader("Token");
        if (StringUtils.isBlank(encrypt)) {
            throw new ServiceException("No permission");
        }
        String decrypt;
        try {
            decrypt = AESUtil.decrypt(encrypt);
        } catch (Exception e) {
            log.error("手机号解密异常", e);
            throw new ServiceException("No permission");
        }



        // Matching on both the order id and the decrypted phone limits write-off to orders of the
        // phone that passed the code check.
        MobileOrder mobileOrder = mobileOrderMapper.selectOrderByIdAndPhone(orderId, decrypt);
        if (Objects.isNull(mobileOrder)) {
            throw new ServiceException("No permission");
        }
        // Only unverified orders proceed; a paid order is refused with the same
        // already-written-off message.
        if (!OrderStatus.unverified.name().equals(mobileOrder.getStatus())) {
            throw new ServiceException("该套餐已核销过了！");
        }

        Combo combo = comboService.getById(mobileOrder.getComboId());
        if (Objects.isNull(combo) || StringUtils.isBlank(combo.getDeviceId())) {
            throw new ServiceException("套餐或设备不存在，无法核销！");
        }

        Device dv = deviceService.getById(combo.getDeviceId());
        if (dv.getTreatStatus() == 1 ||
                dv.getOperatingStatus() == 0) {
            throw new ServiceException("此设备正在被使用，等待使用完再进行核销！");
        }


        // The treatment record is inserted first, then the device is marked busy, the Redis key is
        // set, and the order is saved last.
        UserDeviceTreatRecord treatRecord = new UserDeviceTreatRecord();
        treatRecord.setDeviceId(combo.getDeviceId());
        treatRecord.setUserId(mobileOrder.getMobileUserId());
        treatRecord.setCreateTime(LocalDateTime.now());
        treatRecordMapper.insert(treatRecord);

        // Only the id and treatStatus are set, so under MyBatis-Plus's default not-null field
        // strategy updateById changes only treatStatus.
        Device device = new Device();
        device.setDeviceId(combo.getDeviceId());
        device.setTreatStatus(1);
        deviceService.updateById(device);

        mobileOrder.setStatus(OrderStatus.verified.name());
        String redisKey = "device:" + dv.getDeviceId();
        redisTemplate.opsForValue().set(redisKey,
                mobileOrder.getMobileUserId(),
                10, TimeUnit.MINUTES);


        // Saves the loaded order with the verified status set above; the row count is what the
        // endpoint returns.
        return mobileOrderMapper.updateById(mobileOrder);
    }

    @GetMapping("/getAuthQrcode")
    public void getAuthQrcode(HttpServletResponse response) {

    }

    // A code past its 300 seconds reads as null and fails like a wrong one. A match deletes the
    // key, so each code works once.
    private void validatePhoneCode(String phone, String code) {
        String cacheCode = (String) redisTemplate.opsForValue().get("h5:" + phone);
        if (StringUtils.isBlank(cacheCode) || !cacheCode.equals(code)) {
            throw new ServiceException("验证码错误");
        }
        redisTemplate.delete("h5:" + phone);
    }

    @GetMapping("/addData")
    public Integer addData() {
        // Inserts seven active schedule rows for physio id 8, one per slot code, each allowing one
        // booking, in a single batch insert; returns 1 whatever the insert did.
        List<String> slotCodes = Lists.newArrayList("M1", "M2", "M3", "A1", "A2", "A3", "A4");
        List<PhysioSchedules> list = new ArrayList<>();
        for (String slotCode : slotCodes) {
            PhysioSchedules physioSchedules = new PhysioSchedules();
            physioSchedules.setPhysioId(8);
            physioSchedules.setTimeSlotCode(slotCode);
            physioSchedules.setMaxBookings(1);
            physioSchedules.setActive(1);
            list.add(physioSchedules);
        }
        physioSchedulesMapper.insert(list);
        return 1;
    }
}
