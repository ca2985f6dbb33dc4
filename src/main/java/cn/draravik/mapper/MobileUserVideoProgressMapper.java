package cn.draravik.mapper;

import cn.draravik.entity.po.MobileUserVideoProgress;

/**
 * MyBatis-Plus mapper for MobileUserVideoProgress; all CRUD is inherited through UniBaseMapper.
 */
public interface MobileUserVideoProgressMapper extends UniBaseMapper<MobileUserVideoProgress> {

}
