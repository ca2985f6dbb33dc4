/*
 * Handles applet login, profile edits, logout and WeChat mini-program QR codes, and shares its
 * state through Redis via kryoRedisTemplate. sendPhoneCode stores a code under the bare phone
 * number for 300 seconds, and validatePhoneCode reads it and deletes it, so in "prod" loginByPhone
 * succeeds only after a sendPhoneCode within that window. Both phone login paths find or create a
 * MobileAppUser by phone number, bind the given openid, issue a JWT built from the phone number,
 * and cache the user under CACHE_TOKEN_KEY plus phone for tokenExpireTime days. logout removes
 * that entry. oneClick and getAppletQrCode call WeChat APIs with the access token from
 * wxAuthService.
 */
package cn.draravik.controller;

import cn.draravik.config.JkProperties;
import cn.draravik.constant.WxConstant;
import cn.draravik.entity.po.Device;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.SysDict;
import cn.draravik.entity.po.YnzkSystemDevice;
import cn.draravik.entity.vo.MobileAppUserVO;
import cn.draravik.entity.vo.OneClickVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.BusinessChannelMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.mapper.YnzkSystemDeviceMapper;
import cn.draravik.service.DeviceService;
import cn.draravik.service.SysDictService;
import cn.draravik.service.WxAppletLoginService;
import cn.draravik.service.WxAuthService;
import cn.draravik.utils.HttpUtil;
import cn.draravik.utils.JkSecurityUtil;
import cn.draravik.utils.JwtUtil;
import cn.draravik.utils.SendSmsUtil;
import cn.draravik.utils.ServletUtils;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.IOException;
import java.io.OutputStream;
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

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet")
public class WxAppletLoginController {
    private static final Logger log = LoggerFactory.getLogger(WxAppletLoginController.class);

    @Resource
    private WxAppletLoginService appletLoginService;
    @Resource
    private WxAuthService wxAuthService;

    @Resource
    private MobileAppUserMapper mobileAppUserMapper;
    /**
     * Only the value "prod" turns on real SMS sending and code checking; any other profile skips
     * both.
     */
    @Value("${spring.profiles.active}")
    private String active;

    @Resource
    private JkProperties jkProperties;

    /**
     * Values are stored as objects, so the cast to String in validatePhoneCode relies on
     * sendPhoneCode having stored a String under the phone key.
     */
    @Autowired
    @Qualifier("kryoRedisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    @Resource
    private DeviceService deviceService;
    @Resource
    private YnzkSystemDeviceMapper ynzkSystemDeviceMapper;
    @Resource
    private BusinessChannelMapper businessChannelMapper;

    @Resource
    private SysDictService dictService;

    /**
     * 微信小程序登录，根据code登录
     */
    @GetMapping("/login")
    public JSONObject login(@RequestParam("code") String code) {
        return appletLoginService.appletLogin(code);
    }

    /**
     * 用户信息更改，将数据库中的用户信息更改成App获取到的用户信息
     */
    @PostMapping("/editWxUser")
    public int editUser(HttpServletRequest request, @RequestBody MobileAppUser wxUser) {
        // A fresh entity is built so that only nickname and avatar are taken from the body; an id
        // or any other field in the body is ignored. The target row is always the caller's own,
        // and the method returns the count of updated rows.
        MobileAppUser user = new MobileAppUser();
        user.setNickname(wxUser.getNickname());
        user.setAvatar(wxUser.getAvatar());

        LambdaUpdateWrapper<MobileAppUser> wrapper = new LambdaUpdateWrapper<>();
        wrapper.eq(MobileAppUser::getId, JkSecurityUtil.getCurrentUser(request).getId());
        return mobileAppUserMapper.update(user, wrapper);
    }

    /**
     * 发送手机验证码
     */
    @PostMapping("/sendPhoneCode")
    public ResultData sendPhoneCode(@RequestParam("phoneNumber") String phoneNumber){
        if("prod".equals(active)){
            // The flags ask for digits only with no letters, and the 0, 0 range means the whole
            // character set is filtered, so the result is six digits such as "042917".
            String code = RandomStringUtils.random(6, 0, 0, false, true, null, new SecureRandom());
            /*
                调用发送验证码接口，发送验证码
            */
            try {
                String s = SendSmsUtil.sendPhoneCode(phoneNumber, code);
                JSONObject res = JSONObject.parseObject(s);
                Integer statusCode = res.getInteger("statusCode");
                // The code is cached only after the SMS provider reports statusCode 200. Otherwise
                // nothing is stored, so a later login with that code fails validation.
                if(statusCode != null && statusCode == 200){
                    redisTemplate.opsForValue().set(phoneNumber, code, 300, TimeUnit.SECONDS);
                    return ResultData.success();
                }
                return ResultData.failure(500, "验证码发送失败");
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                throw new ServiceException("验证码发送失败");
            }
        }else {
            // Outside prod no SMS is sent, and the fixed code "888888" is cached with the same
            // 300-second lifetime.
            redisTemplate.opsForValue().set(phoneNumber, "888888", 300, TimeUnit.SECONDS);
            return ResultData.success();
        }
    }

    /**
     * 绑定手机号码
     */
    @PostMapping("/loginByPhone")
    public MobileAppUserVO bindPhoneNumber(@RequestParam("phoneNumber") String phoneNumber,  @RequestParam("code") String code, @RequestParam("openid") String openid){
        // Outside prod the code parameter is not checked at all.
        if("prod".equals(active)){
            validatePhoneCode(phoneNumber, code);
        }

        // The phone number is the user key. selectOne in MyBatis-Plus throws if more than one row
        // matches.
        MobileAppUser appUser = mobileAppUserMapper.selectOne(new LambdaQueryWrapper<MobileAppUser>().eq(MobileAppUser::getPhoneNumber, phoneNumber));
        if(Objects.isNull(appUser)){
            appUser = new MobileAppUser();
            // The openid given here replaces any openid bound earlier, both for a new user and for
            // an existing one.
            appUser.setOpenid(openid); // 绑定openid
            appUser.setPhoneNumber(phoneNumber);
            mobileAppUserMapper.insert(appUser);
        }else{
            appUser.setOpenid(openid); // 绑定openid
            mobileAppUserMapper.updateById(appUser);
        }

        String token = JwtUtil.generateToken(phoneNumber);
        MobileAppUserVO mobileAppUserVO = new MobileAppUserVO();
        BeanUtils.copyProperties(appUser, mobileAppUserVO);
        mobileAppUserVO.setToken(token);

        // The whole user entity is cached as the session. Its lifetime is tokenExpireTime in days,
        // narrowed to int.
        redisTemplate.opsForValue().set(WxConstant.CACHE_TOKEN_KEY + phoneNumber, appUser, jkProperties.getTokenExpireTime().intValue(), TimeUnit.DAYS);
        return mobileAppUserVO;
    }

    /**
     * 微信小程序 一键登录 解析手机号码
     */
    @PostMapping("/oneClickLogin")
    public MobileAppUser oneClick(@RequestBody OneClickVO vo){
        String accessToken = wxAuthService.getAccessToken();
        String url = "https://api.weixin.qq.com/wxa/business/getuserphonenumber?access_token=" + accessToken;
        JSONObject jsonObject = JSONObject.from(vo);
        try {
            String s = HttpUtil.doPostJson(url, null, jsonObject);
            log.info("一键登录接口返回：{}", s);
            JSONObject res = JSONObject.parseObject(s);
            Integer errcode = res.getInteger("errcode");
            // errcode 0 goes straight on, 42001 takes the single retry below, and any other code
            // fails.
            if(errcode != 0 && errcode != 42001){
                throw new ServiceException("登录失败！请稍后重试");
            }

            // The cached access token key is deleted before getAccessToken is called again, and
            // the phone-number call is then repeated exactly once. A non-zero errcode on the retry
            // fails the login.
            if(errcode == 42001){
                // 刷新一下，不成功退出即可
                redisTemplate.delete(WxConstant.WX_ACCESS_TOKEN);
                accessToken = wxAuthService.getAccessToken();
                url = "https://api.weixin.qq.com/wxa/business/getuserphonenumber?access_token=" + accessToken;
                String msg = HttpUtil.doPostJson(url, null, jsonObject);
                res = JSONObject.parseObject(msg);
                Integer code = res.getInteger("errcode");
                if(code != 0){
                    throw new ServiceException("登录失败！请稍后重试");
                }
            }
            // res holds whichever response succeeded, the first or the retry, so phone_info is
            // read from that one.
            JSONObject phone_info = res.getJSONObject("phone_info");
            String phoneNumber = phone_info.getString("phoneNumber");
            log.info("获取到的用户手机号：{}", phoneNumber);

            MobileAppUser user = mobileAppUserMapper.selectOne(new LambdaQueryWrapper<MobileAppUser>().eq(MobileAppUser::getPhoneNumber, phoneNumber));
            if(Objects.isNull(user)){
                user = new MobileAppUser();
                user.setOpenid(vo.getOpenid()); // 绑定openid
                user.setPhoneNumber(phoneNumber);
                // Only this path sets createTime on a new user; bindPhoneNumber inserts without
                // it.
                user.setCreateTime(LocalDateTime.now());
                mobileAppUserMapper.insert(user);
            }else{
                user.setOpenid(vo.getOpenid()); // 绑定openid
                mobileAppUserMapper.updateById(user);
            }

            String token = JwtUtil.generateToken(phoneNumber);
            MobileAppUserVO mobileAppUserVO = new MobileAppUserVO();
            BeanUtils.copyProperties(user, mobileAppUserVO);
            mobileAppUserVO.setToken(token);

            redisTemplate.opsForValue().set(WxConstant.CACHE_TOKEN_KEY + phoneNumber, user, jkProperties.getTokenExpireTime().intValue(), TimeUnit.DAYS);
            return mobileAppUserVO;
        }catch (Exception e){
            e.printStackTrace();
            throw new ServiceException("登录失败！请稍后重试");
        }
    }

    /**
     * 获取小程序码
     */
    @GetMapping("/getAppletQrCode")
    public void getAppletQrCode(HttpServletResponse response){
        String accessToken = wxAuthService.getAccessToken();
        String url = String.format("https://api.weixin.qq.com/wxa/getwxacodeunlimit?access_token=%s", accessToken);
        // The QR code is requested for scene "apple=1" against the trial environment, with
        // check_path turned off.
        JSONObject jsonBody = JSONObject.of();
        jsonBody.put("scene", "apple=1");
        jsonBody.put("check_path", false);
        jsonBody.put("env_version", "trial");
        byte[] bytes = HttpUtil.postRtnBytes(url, null, jsonBody);
        // An empty or missing reply is answered with a plain text message instead of image bytes.
        if(bytes == null || bytes.length == 0){
            ServletUtils.renderString(response, "qrcode res is empty");
            return;
        }
        response.setContentLength(bytes.length);
        // An IOException while writing is only printed, so the client may get a cut-off body with
        // no error status.
        try (OutputStream os = response.getOutputStream()){
            os.write(bytes);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @GetMapping("/logout")
    public ResultData logout(HttpServletRequest request){
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // A request with no logged-in user still gets success, and nothing is deleted.
        if(Objects.isNull(currentUser)){
            return ResultData.success();
        }
        redisTemplate.delete(WxConstant.CACHE_TOKEN_KEY + currentUser.getPhoneNumber());
        return ResultData.success();
    }

    /*
        获取当前登录用户
    */
    @GetMapping("/getCurrentUser")
    public MobileAppUser getCurrentUser(HttpServletRequest request){
        return JkSecurityUtil.getCurrentUser(request);
    }

    /**
     * The code can be used once: it is deleted after a match. On a mismatch it is kept, so the
     * user can retry until it expires.
     */
    private void validatePhoneCode(String phone, String code){
        String cacheCode = (String)redisTemplate.opsForValue().get(phone);
        if(StringUtils.isBlank(cacheCode) || !cacheCode.equals(code)){
            throw new ServiceException("验证码错误");
        }
        redisTemplate.delete(phone);
    }

    /**
     * Copies every YnzkSystemDevice row into a new Device, with muid kept and serial used as
     * deviceId, and saves them all in one batch. It has no mapping annotation, so it is not
     * reachable over HTTP.
     */
    public boolean test(){
        List<YnzkSystemDevice> ynzkSystemDevices = ynzkSystemDeviceMapper.selectList(null);
        List<Device> deviceList = new ArrayList<>();
        ynzkSystemDevices.forEach(s -> {
            Device device = new Device();
            device.setMuid(s.getMuid());
            device.setDeviceId(s.getSerial());
            deviceList.add(device);
        });
        return deviceService.saveBatch(deviceList);
    }

    @GetMapping("/test/one")
    public String testOne(SysDict dict){
        if(Objects.isNull(dict) || dict.getDictCode() == null){
            return "fail";
        }
        boolean b = dictService.updateById(dict);
        return b ? "success" : "fail";
    }

    @GetMapping("/modifyDict")
    public void modifyDict(SysDict dict){
        dictService.updateById(dict);
    }
}
