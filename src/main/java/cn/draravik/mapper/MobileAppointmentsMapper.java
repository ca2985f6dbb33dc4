package cn.draravik.mapper;

import cn.draravik.entity.po.MobileAppointments;

/**
 * MyBatis-Plus mapper for MobileAppointments; all CRUD is inherited through UniBaseMapper.
 */
public interface MobileAppointmentsMapper extends UniBaseMapper<MobileAppointments> {

}
