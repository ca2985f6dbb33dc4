package cn.draravik.mapper;

import cn.draravik.entity.po.MobileAppUser;

/**
 * MyBatis-Plus mapper for MobileAppUser; all CRUD is inherited through UniBaseMapper.
 */
public interface MobileAppUserMapper extends UniBaseMapper<MobileAppUser> {

}
