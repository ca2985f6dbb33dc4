package cn.draravik.mapper;

import cn.draravik.entity.po.PhysioThirteenArea;

/**
 * MyBatis-Plus mapper for PhysioThirteenArea; all CRUD is inherited through UniBaseMapper.
 */
public interface PhysioThirteenAreaMapper extends UniBaseMapper<PhysioThirteenArea> {

}
