/*
 * MyBatis-Plus service contract for MobileUserAddress, adding nothing to IService.
 */
package cn.draravik.service;

import cn.draravik.entity.po.MobileUserAddress;

import com.baomidou.mybatisplus.extension.service.IService;

public interface UserAddressService extends IService<MobileUserAddress>{

}
