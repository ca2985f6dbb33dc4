/*
 * MyBatis-Plus mapper for SysDict that also declares select and delete by dictId, a selective
 * insert, and full and selective updates by key.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.SysDict;

public interface SysDictMapper extends UniBaseMapper<SysDict> {
    int deleteByPrimaryKey(Integer dictId);

    int insertSelective(SysDict record);

    SysDict selectByPrimaryKey(Integer dictId);

    int updateByPrimaryKeySelective(SysDict record);

    int updateByPrimaryKey(SysDict record);
}
