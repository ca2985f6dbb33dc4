package cn.draravik.mapper;

import cn.draravik.entity.po.MobileUserAddress;

/**
 * MyBatis-Plus mapper for MobileUserAddress; all CRUD is inherited through UniBaseMapper.
 */
public interface MobileUserAddressMapper extends UniBaseMapper<MobileUserAddress> {

}
