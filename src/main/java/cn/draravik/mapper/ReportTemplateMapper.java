package cn.draravik.mapper;

import cn.draravik.entity.po.ReportTemplate;

/**
 * MyBatis-Plus mapper for ReportTemplate; all CRUD is inherited through UniBaseMapper.
 */
public interface ReportTemplateMapper extends UniBaseMapper<ReportTemplate> {

}
