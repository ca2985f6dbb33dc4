package cn.draravik.mapper;

import cn.draravik.entity.po.MobileUserHaveCourse;

/**
 * MyBatis-Plus mapper for MobileUserHaveCourse; all CRUD is inherited through UniBaseMapper.
 */
public interface MobileUserHaveCourseMapper extends UniBaseMapper<MobileUserHaveCourse> {

}
