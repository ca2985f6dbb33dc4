/*
 * MyBatis-Plus service for MobileAppUser that adds binding a phone number to a user id.
 */
package cn.draravik.service;

import cn.draravik.entity.po.MobileAppUser;

import com.baomidou.mybatisplus.extension.service.IService;

public interface WxUserService extends IService<MobileAppUser> {


    void bindPhone(String phoneNumber, Integer userId);
}
