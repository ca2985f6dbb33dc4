package cn.draravik.mapper;

import cn.draravik.entity.po.RunConsultation;

/**
 * MyBatis-Plus mapper for RunConsultation; all CRUD is inherited through UniBaseMapper.
 */
public interface RunConsultationMapper extends UniBaseMapper<RunConsultation> {

}
