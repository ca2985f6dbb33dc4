package cn.draravik.mapper;

import cn.draravik.entity.vo.JointVO;

import java.util.List;

/**
 * Joint list for the 13-area page; SQL in mapper/JointMapper.xml.
 */
public interface JointMapper {

    List<JointVO> selectJointVOList();
}
