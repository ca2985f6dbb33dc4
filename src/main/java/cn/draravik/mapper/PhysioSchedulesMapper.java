package cn.draravik.mapper;

import cn.draravik.entity.po.PhysioSchedules;

/**
 * MyBatis-Plus mapper for PhysioSchedules; all CRUD is inherited through UniBaseMapper.
 */
public interface PhysioSchedulesMapper extends UniBaseMapper<PhysioSchedules> {

}
