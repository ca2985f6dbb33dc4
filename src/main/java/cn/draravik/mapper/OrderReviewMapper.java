package cn.draravik.mapper;

import cn.draravik.entity.po.OrderReview;

/**
 * MyBatis-Plus mapper for OrderReview; all CRUD is inherited through UniBaseMapper.
 */
public interface OrderReviewMapper extends UniBaseMapper<OrderReview> {

}
