package cn.draravik.mapper;

import cn.draravik.entity.po.PhysioExam;

/**
 * MyBatis-Plus mapper for PhysioExam; all CRUD is inherited through UniBaseMapper.
 */
public interface PhysioExamMapper extends UniBaseMapper<PhysioExam> {

}
