/*
 * Spring service for Device whose CRUD comes entirely from MyBatis-Plus ServiceImpl over
 * DeviceMapper; it adds no methods of its own.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.Device;
import cn.draravik.mapper.DeviceMapper;
import cn.draravik.service.DeviceService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class DeviceServiceImpl extends ServiceImpl<DeviceMapper, Device> implements DeviceService {
}
