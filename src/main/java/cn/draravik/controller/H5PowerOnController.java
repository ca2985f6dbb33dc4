/*
 * Redirects a device request to the pay page or the hello page, keeping the device id in the query
 * string.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.Device;
import cn.draravik.huifupay.config.properties.HuiFuProperties;
import cn.draravik.service.DeviceService;

import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/h5/scan")
public class H5PowerOnController {

    @Resource
    private DeviceService deviceService;
    @Resource
    private HuiFuProperties huiFuProperties;

    @GetMapping("/toPayPage")
    public String toPayPage(@RequestParam("deviceId") String deviceId) {
        Device device = deviceService.getById(deviceId);
        // A device whose forcePay is 1 goes to the pay page. An unknown device id, or any other
        // forcePay value, goes to the hello page.
        if (!Objects.isNull(device) && device.getForcePay() == 1) {
            return "redirect:/h5/pay.html?deviceId=" + deviceId;
        }
        return "redirect:/h5/hello.html?deviceId=" + deviceId;
    }



}
