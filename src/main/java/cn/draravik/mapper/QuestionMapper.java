/*
 * MyBatis-Plus mapper for Question, adding no methods to UniBaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.Question;

public interface QuestionMapper extends UniBaseMapper<Question> {

}
