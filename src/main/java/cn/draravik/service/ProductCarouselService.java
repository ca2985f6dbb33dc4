/*
 * MyBatis-Plus service contract for ProductCarousel, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.ProductCarousel;

import com.baomidou.mybatisplus.extension.service.IService;

public interface ProductCarouselService extends IService<ProductCarousel>{

}
