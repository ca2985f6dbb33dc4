/*
 * Registers a Spring service bean for JkProduct records that adds nothing of its own and inherits
 * MyBatis-Plus ServiceImpl's generic CRUD over JkProductMapper.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.JkProduct;
import cn.draravik.mapper.JkProductMapper;
import cn.draravik.service.JkProductService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class JkProductServiceImpl extends ServiceImpl<JkProductMapper, JkProduct> implements JkProductService {
}
