package cn.draravik.mapper;

import cn.draravik.entity.po.MobileOrder;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis-Plus mapper for MobileOrder, plus status updates and a lookup by buyer phone
 * (SQL in mapper/MobileOrderMapper.xml).
 */
public interface MobileOrderMapper extends UniBaseMapper<MobileOrder> {

    MobileOrder selectOrderByIdAndPhone(@Param("orderId") String orderId, @Param("phone") String phone);

    int updateStatusToPaid(@Param("orderId") String orderId);

    int updateStatusToCanceled(@Param("orderId") String orderId);
}
