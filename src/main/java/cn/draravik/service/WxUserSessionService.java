/*
 * MyBatis-Plus service for WxUserSession that adds finding the largest session id of an openid.
 */
package cn.draravik.service;

import cn.draravik.entity.po.WxUserSession;

import com.baomidou.mybatisplus.extension.service.IService;

public interface WxUserSessionService extends IService<WxUserSession> {

    Long findMaxSessionId(String openid);

}
