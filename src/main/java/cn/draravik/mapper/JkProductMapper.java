/*
 * MyBatis-Plus mapper for JkProduct, adding no methods to UniBaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.JkProduct;

public interface JkProductMapper extends UniBaseMapper<JkProduct>{

}
