/*
 * Registers a Spring service bean for Question records that adds nothing of its own and inherits
 * MyBatis-Plus ServiceImpl's generic CRUD over QuestionMapper.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.Question;
import cn.draravik.mapper.QuestionMapper;
import cn.draravik.service.QuestionService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class QuestionServiceImpl extends ServiceImpl<QuestionMapper, Question> implements QuestionService {
}
