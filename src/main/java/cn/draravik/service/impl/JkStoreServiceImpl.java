/*
 * Registers a Spring service bean for JkStore records that adds nothing of its own and inherits
 * MyBatis-Plus ServiceImpl's generic CRUD over JkStoreMapper.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.JkStore;
import cn.draravik.mapper.JkStoreMapper;
import cn.draravik.service.JkStoreService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class JkStoreServiceImpl extends ServiceImpl<JkStoreMapper, JkStore> implements JkStoreService {
}
