package cn.draravik.mapper;

import cn.draravik.entity.po.Chapter;

/**
 * MyBatis-Plus mapper for Chapter; all CRUD is inherited through UniBaseMapper.
 */
public interface ChapterMapper extends UniBaseMapper<Chapter> {

}
