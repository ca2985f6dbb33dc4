package cn.draravik.mapper;

import cn.draravik.entity.po.MobileAppUserAccount;

/**
 * MyBatis-Plus mapper for MobileAppUserAccount; all CRUD is inherited through UniBaseMapper.
 */
public interface MobileAppUserAccountMapper extends UniBaseMapper<MobileAppUserAccount> {

}
