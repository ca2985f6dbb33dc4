/*
 * MyBatis-Plus service contract for Combo, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.Combo;

import com.baomidou.mybatisplus.extension.service.IService;

public interface ComboService extends IService<Combo>{
}
