package cn.draravik.mapper;

import cn.draravik.entity.po.SubHealthDietaryRegulation;

/**
 * MyBatis-Plus mapper for SubHealthDietaryRegulation; all CRUD is inherited through UniBaseMapper.
 */
public interface SubHealthDietaryRegulationMapper extends UniBaseMapper<SubHealthDietaryRegulation> {

}
