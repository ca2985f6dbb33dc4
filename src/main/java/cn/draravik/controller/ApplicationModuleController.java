/*
 * Returns the module list for the applet, choosing the user type from the login token header. A
 * missing or blank token, or a token whose resolved id matches no user row, falls back to the
 * fixed type "C"; otherwise the stored user's type is used. Every branch passes the same first
 * argument "mp".
 */
package cn.draravik.controller;

import cn.draravik.constant.WxConstant;
import cn.draravik.entity.po.AppletModule;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.mapper.AppletModuleMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.utils.JkSecurityUtil;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/module")
public class ApplicationModuleController {

    @Resource
    private AppletModuleMapper appletModuleMapper;

    @Resource
    private MobileAppUserMapper mobileAppUserMapper;

    /**
     * 获取模块信息
     */
    @GetMapping("/getModule")
    public List<AppletModule> getModule(HttpServletRequest request){
        String authToken = request.getHeader(WxConstant.APPLET_LOGIN_SIGN);
        if (StringUtils.isBlank(authToken)){
            return appletModuleMapper.getModule("mp","C");
        }
        // The token goes to JkSecurityUtil.getCurrentUser, and its result is used as the primary
        // key for the user lookup.
        MobileAppUser mobileAppUser = mobileAppUserMapper.selectById(JkSecurityUtil.getCurrentUser(authToken));
        // Guards a token that resolves but has no user row, so getUserType is never called on
        // null.
        if (Objects.isNull(mobileAppUser)){
            return appletModuleMapper.getModule("mp", "C");
        }
        return appletModuleMapper.getModule("mp", mobileAppUser.getUserType());
    }

}
