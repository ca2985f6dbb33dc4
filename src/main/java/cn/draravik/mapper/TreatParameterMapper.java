package cn.draravik.mapper;

import cn.draravik.entity.po.TreatParameter;

/**
 * MyBatis-Plus mapper for TreatParameter; all CRUD is inherited through UniBaseMapper.
 */
public interface TreatParameterMapper extends UniBaseMapper<TreatParameter> {

}
