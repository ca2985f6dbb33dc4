package cn.draravik.mapper;

import cn.draravik.entity.po.GolfCustInfo;

/**
 * MyBatis-Plus mapper for GolfCustInfo; all CRUD is inherited through UniBaseMapper.
 */
public interface GolfCustInfoMapper extends UniBaseMapper<GolfCustInfo> {

}
