package cn.draravik.mapper;

import cn.draravik.entity.po.UserDeviceTreatRecord;

/**
 * MyBatis-Plus mapper for UserDeviceTreatRecord; all CRUD is inherited through UniBaseMapper.
 */
public interface UserDeviceTreatRecordMapper extends UniBaseMapper<UserDeviceTreatRecord> {

}
