/*
 * MyBatis-Plus service contract for Device, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.Device;

import com.baomidou.mybatisplus.extension.service.IService;

public interface DeviceService extends IService<Device>{
}
