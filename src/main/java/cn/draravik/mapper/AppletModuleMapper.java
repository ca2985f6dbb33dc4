package cn.draravik.mapper;

import cn.draravik.entity.po.AppletModule;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Applet modules visible on a platform to a user type; SQL in mapper/AppletModuleMapper.xml.
 */
public interface AppletModuleMapper {

    List<AppletModule> getModule(@Param("platform") String platform, @Param("userType") String userType);
}
