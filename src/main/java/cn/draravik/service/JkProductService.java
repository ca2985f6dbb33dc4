/*
 * MyBatis-Plus service contract for JkProduct, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.JkProduct;

import com.baomidou.mybatisplus.extension.service.IService;

public interface JkProductService extends IService<JkProduct>{
}
