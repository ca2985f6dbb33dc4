/*
 * MyBatis-Plus service contract for JkStore, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.JkStore;

import com.baomidou.mybatisplus.extension.service.IService;

public interface JkStoreService extends IService<JkStore>{
}
