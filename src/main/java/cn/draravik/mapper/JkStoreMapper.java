/*
 * MyBatis-Plus mapper for JkStore, adding no methods to UniBaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.JkStore;

public interface JkStoreMapper extends UniBaseMapper<JkStore>{

}
