package cn.draravik.mapper;

import cn.draravik.entity.po.UserFreeTrialInfo;

/**
 * MyBatis-Plus mapper for UserFreeTrialInfo; all CRUD is inherited through UniBaseMapper.
 */
public interface UserFreeTrialInfoMapper extends UniBaseMapper<UserFreeTrialInfo> {

}
