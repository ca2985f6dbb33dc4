/*
 * Returns one page of devices for a single store through the applet. list copies the page number
 * and size from UniPage into a MyBatis-Plus Page, and passes it to DeviceService with a filter on
 * status "1" and the given storeId.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.Device;
import cn.draravik.entity.vo.UniPage;
import cn.draravik.service.DeviceService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/device")
public class WxDeviceController {

    @Resource
    private DeviceService deviceService;

    @GetMapping("/list")
    public Page<Device> list(UniPage uniPage, @RequestParam("storeId") Integer storeId){
        Page<Device> page = new Page<>();
        // MyBatis-Plus counts pages from 1, so UniPage's currentPage must follow the same
        // numbering.
        page.setCurrent(uniPage.getCurrentPage());
        page.setSize(uniPage.getPageSize());

        // status is compared with the string "1", so only rows holding exactly that value are
        // listed.
        return deviceService.page(page,
                new LambdaQueryWrapper<Device>().eq(Device::getStatus, "1")
                        .eq(Device::getStoreId, storeId));
    }

}
