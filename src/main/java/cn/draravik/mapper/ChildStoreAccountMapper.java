package cn.draravik.mapper;

import cn.draravik.entity.po.ChildStoreAccount;

/**
 * MyBatis-Plus mapper for ChildStoreAccount; all CRUD is inherited through UniBaseMapper.
 */
public interface ChildStoreAccountMapper extends UniBaseMapper<ChildStoreAccount> {

}
