/*
 * Exposes POST endpoints for vendor payment, course purchase, membership recharge, membership
 * activation and store cash-out, and hands every request body to HuiFuVendorPayService once the
 * caller passes an access check. Four endpoints take the current user from the request and reject
 * the call with 401 unless the body's userId equals that user's id. The cash-out endpoint instead
 * returns 403 unless a JkPhysio record links the caller's phone number to the requested store.
 */
package cn.draravik.controller;

import cn.draravik.entity.dto.CashOutDTO;
import cn.draravik.entity.dto.CashOutResponse;
import cn.draravik.entity.po.JkPhysio;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.vo.PayCourseVO;
import cn.draravik.exception.ServiceException;
import cn.draravik.huifupay.dto.HuifuPlaceOrderParamBaseDTO;
import cn.draravik.huifupay.service.HuiFuVendorPayService;
import cn.draravik.huifupay.vo.DeviceScanPayVO;
import cn.draravik.huifupay.vo.RechargeVO;
import cn.draravik.mapper.JkPhysioMapper;
import cn.draravik.utils.JkSecurityUtil;
import cn.draravik.wxPay.vo.WxPlaceOrderResVO;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/huiFuVendor")
public class HuiFuVendorPayController {
    @Resource
    private HuiFuVendorPayService vendorPayService;
    /**
     * Used only by cashOut, to test whether the caller is a physio of the target store.
     */
    @Resource
    private JkPhysioMapper jkPhysioMapper;

    /**
     * @description: 收款
     */
    @PostMapping("/pay")
    public WxPlaceOrderResVO pay(@RequestBody DeviceScanPayVO vo, HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // The null test runs first, so getId is never called on a missing user; equals with a null
        // body userId returns false, so a body without userId is also rejected.
        if (Objects.isNull(currentUser) || !currentUser.getId().equals(vo.getUserId())) {
            throw new ServiceException(401, "非法访问！");
        }
        // Writes the session user's id into the body before it reaches the service.
        vo.setUserId(currentUser.getId());
        return vendorPayService.vendorPay(vo);
    }

    /**
     * @description: 提现
     */
    @PostMapping("/cashOut")
    public CashOutResponse cashOut(@RequestBody CashOutDTO dto, HttpServletRequest request) {
        // 只有该门店的康复师可为门店提现
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // The || short-circuits on a null user before getPhoneNumber is read; for example, a
        // caller registered at store 5 who asks for store 6 matches no row and gets 403.
        if (currentUser == null || !jkPhysioMapper.exists(new LambdaQueryWrapper<JkPhysio>()
                .eq(JkPhysio::getPhysioTel, currentUser.getPhoneNumber()).eq(JkPhysio::getStoreId, dto.getStoreId()))) {
            throw new ServiceException(403, "无权访问");
        }
        // The dto goes to the service as received, with no user id attached by this method.
        return vendorPayService.profitSharingPay(dto);
    }

    /**
     * @description: 课程购买
     */
    @PostMapping("/coursePay")
    public WxPlaceOrderResVO coursePay(@RequestBody PayCourseVO vo, HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // Applies the same rule as pay: the body's userId must equal the session user's id.
        if (Objects.isNull(currentUser) || !currentUser.getId().equals(vo.getUserId())) {
            throw new ServiceException(401, "非法访问！");
        }
        vo.setUserId(currentUser.getId());
        return vendorPayService.coursePay(vo);
    }

    /**
     * @description: 充值
     */
    @PostMapping("/vipRecharge")
    public WxPlaceOrderResVO vipRecharge(@RequestBody RechargeVO vo, HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // Applies the same identity rule as pay before the recharge order is built.
        if (currentUser == null || !currentUser.getId().equals(vo.getUserId())) {
            throw new ServiceException(401, "非法访问！");
        }
        vo.setUserId(currentUser.getId());
        return vendorPayService.recharge(vo);
    }

    /**
     * @description: 会员激活
     */
    @PostMapping("/activeMembership")
    public WxPlaceOrderResVO activeMembership(@RequestBody HuifuPlaceOrderParamBaseDTO dto, HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // Applies the same identity rule as pay before membership activation.
        if (currentUser == null || !currentUser.getId().equals(dto.getUserId())) {
            throw new ServiceException(401, "非法访问！");
        }
        dto.setUserId(currentUser.getId());
        return vendorPayService.activeMembership(dto);
    }

}
