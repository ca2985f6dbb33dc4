/*
 * Registers a Spring service bean for ProductCarousel records that adds nothing of its own and
 * inherits MyBatis-Plus ServiceImpl's generic CRUD over ProductCarouselMapper.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.ProductCarousel;
import cn.draravik.mapper.ProductCarouselMapper;
import cn.draravik.service.ProductCarouselService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class ProductCarouselServiceImpl extends ServiceImpl<ProductCarouselMapper, ProductCarousel> implements ProductCarouselService {
}
