package cn.draravik.mapper;

import cn.draravik.entity.po.WxVipRecharge;

/**
 * MyBatis-Plus mapper for WxVipRecharge; all CRUD is inherited through UniBaseMapper.
 */
public interface WxVipRechargeMapper extends UniBaseMapper<WxVipRecharge> {

}
