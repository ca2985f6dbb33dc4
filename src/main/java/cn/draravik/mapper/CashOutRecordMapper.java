package cn.draravik.mapper;

import cn.draravik.entity.po.CashOutRecord;

/**
 * MyBatis-Plus mapper for CashOutRecord; all CRUD is inherited through UniBaseMapper.
 */
public interface CashOutRecordMapper extends UniBaseMapper<CashOutRecord> {

}
