/*
 * MyBatis-Plus mapper for Combo, adding no methods to UniBaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.Combo;

public interface ComboMapper extends UniBaseMapper<Combo> {

}
