/*
 * MyBatis-Plus service contract for JkPhysio, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.JkPhysio;

import com.baomidou.mybatisplus.extension.service.IService;

public interface JkPhysioService extends IService<JkPhysio>{
}
