/*
 * MyBatis-Plus mapper for JkPhysio, adding no methods to UniBaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.JkPhysio;

public interface JkPhysioMapper extends UniBaseMapper<JkPhysio>{

}
