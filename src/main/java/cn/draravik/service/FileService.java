/*
 * MyBatis-Plus service contract for SysFile, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.SysFile;

import com.baomidou.mybatisplus.extension.service.IService;

public interface FileService extends IService<SysFile> {
}
