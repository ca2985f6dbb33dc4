/*
 * MyBatis-Plus mapper for Device, adding no methods to UniBaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.Device;

public interface DeviceMapper extends UniBaseMapper<Device> {

}
