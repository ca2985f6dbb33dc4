package cn.draravik.mapper;

import cn.draravik.entity.po.ExamScore;

/**
 * MyBatis-Plus mapper for ExamScore; all CRUD is inherited through UniBaseMapper.
 */
public interface ExamScoreMapper extends UniBaseMapper<ExamScore> {

}
