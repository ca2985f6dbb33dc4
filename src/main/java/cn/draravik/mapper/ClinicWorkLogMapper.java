package cn.draravik.mapper;

import cn.draravik.entity.po.ClinicWorkLog;

/**
 * MyBatis-Plus mapper for ClinicWorkLog; all CRUD is inherited through UniBaseMapper.
 */
public interface ClinicWorkLogMapper extends UniBaseMapper<ClinicWorkLog> {

}
