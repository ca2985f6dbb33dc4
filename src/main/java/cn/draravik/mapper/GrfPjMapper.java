package cn.draravik.mapper;

import cn.draravik.entity.po.GrfPj;

/**
 * MyBatis-Plus mapper for GrfPj; all CRUD is inherited through UniBaseMapper.
 */
public interface GrfPjMapper extends UniBaseMapper<GrfPj> {

}
