package cn.draravik.mapper;

import cn.draravik.entity.po.UserConsultationRecord;

/**
 * MyBatis-Plus mapper for UserConsultationRecord; all CRUD is inherited through UniBaseMapper.
 */
public interface UserConsultationRecordMapper extends UniBaseMapper<UserConsultationRecord> {

}
