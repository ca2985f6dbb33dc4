package cn.draravik.mapper;

import cn.draravik.entity.po.DiagnosisTemplate;

/**
 * MyBatis-Plus mapper for DiagnosisTemplate; all CRUD is inherited through UniBaseMapper.
 */
public interface DiagnosisTemplateMapper extends UniBaseMapper<DiagnosisTemplate> {

}
