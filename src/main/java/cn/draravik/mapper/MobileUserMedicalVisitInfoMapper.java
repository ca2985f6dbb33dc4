package cn.draravik.mapper;

import cn.draravik.entity.po.MobileUserMedicalVisitInfo;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis-Plus mapper for MobileUserMedicalVisitInfo, plus the user's latest card
 * (SQL in mapper/MobileUserMedicalVisitInfoMapper.xml).
 */
public interface MobileUserMedicalVisitInfoMapper extends UniBaseMapper<MobileUserMedicalVisitInfo> {

    MobileUserMedicalVisitInfo selectLatest(@Param("mobileUserId") Integer mobileUserId);
}
