/*
 * Registers a Spring service bean for JkPhysio records that adds nothing of its own and inherits
 * MyBatis-Plus ServiceImpl's generic CRUD over JkPhysioMapper.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.JkPhysio;
import cn.draravik.mapper.JkPhysioMapper;
import cn.draravik.service.JkPhysioService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class JkPhysioServiceImpl extends ServiceImpl<JkPhysioMapper, JkPhysio> implements JkPhysioService {
}
