/*
 * Spring service for Combo whose CRUD comes entirely from MyBatis-Plus ServiceImpl over
 * ComboMapper; it adds no methods of its own.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.Combo;
import cn.draravik.mapper.ComboMapper;
import cn.draravik.service.ComboService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class ComboServiceImpl extends ServiceImpl<ComboMapper, Combo> implements ComboService {
}
