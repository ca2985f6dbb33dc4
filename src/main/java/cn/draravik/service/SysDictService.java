/*
 * MyBatis-Plus service contract for SysDict, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.SysDict;

import com.baomidou.mybatisplus.extension.service.IService;

public interface SysDictService extends IService<SysDict> {
}
