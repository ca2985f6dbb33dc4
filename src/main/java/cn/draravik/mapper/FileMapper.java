/*
 * MyBatis-Plus mapper for SysFile, adding no methods to UniBaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.SysFile;

public interface FileMapper extends UniBaseMapper<SysFile> {

}
