/*
 * MyBatis-Plus mapper for ProductCarousel, adding no methods to UniBaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.ProductCarousel;

public interface ProductCarouselMapper extends UniBaseMapper<ProductCarousel> {

}
