package cn.draravik.mapper;

import cn.draravik.entity.po.DiaRecord;

/**
 * MyBatis-Plus mapper for DiaRecord; all CRUD is inherited through UniBaseMapper.
 */
public interface DiaRecordMapper extends UniBaseMapper<DiaRecord> {

}
