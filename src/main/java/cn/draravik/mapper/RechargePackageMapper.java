package cn.draravik.mapper;

import cn.draravik.entity.po.RechargePackage;

/**
 * MyBatis-Plus mapper for RechargePackage; all CRUD is inherited through UniBaseMapper.
 */
public interface RechargePackageMapper extends UniBaseMapper<RechargePackage> {

}
