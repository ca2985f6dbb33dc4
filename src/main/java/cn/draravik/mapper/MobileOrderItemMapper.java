package cn.draravik.mapper;

import cn.draravik.entity.po.MobileOrderItem;

/**
 * MyBatis-Plus mapper for MobileOrderItem; all CRUD is inherited through UniBaseMapper.
 */
public interface MobileOrderItemMapper extends UniBaseMapper<MobileOrderItem> {

}
