/*
 * Registers a Spring service bean for SysDict records that adds nothing of its own and inherits
 * MyBatis-Plus ServiceImpl's generic CRUD over SysDictMapper.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.SysDict;
import cn.draravik.mapper.SysDictMapper;
import cn.draravik.service.SysDictService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class SysDictServiceImpl extends ServiceImpl<SysDictMapper, SysDict> implements SysDictService {
}
