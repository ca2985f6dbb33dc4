/*
 * MyBatis-Plus service contract for Question, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.Question;

import com.baomidou.mybatisplus.extension.service.IService;

public interface QuestionService extends IService<Question>{

}
