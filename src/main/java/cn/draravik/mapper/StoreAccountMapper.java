package cn.draravik.mapper;

import cn.draravik.entity.po.StoreAccount;

/**
 * MyBatis-Plus mapper for StoreAccount; all CRUD is inherited through UniBaseMapper.
 */
public interface StoreAccountMapper extends UniBaseMapper<StoreAccount> {

}
