package cn.draravik.mapper;

import cn.draravik.entity.po.YnzkSystemDevice;

/**
 * MyBatis-Plus mapper for YnzkSystemDevice; all CRUD is inherited through UniBaseMapper.
 */
public interface YnzkSystemDeviceMapper extends UniBaseMapper<YnzkSystemDevice> {

}
