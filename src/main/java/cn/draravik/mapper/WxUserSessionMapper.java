/*
 * MyBatis-Plus mapper for WxUserSession that adds a query for the largest session id of one
 * openid.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.WxUserSession;

import org.apache.ibatis.annotations.Param;

public interface WxUserSessionMapper extends UniBaseMapper<WxUserSession> {

    Long selectMaxSessionId(@Param("openid") String openid);

}
