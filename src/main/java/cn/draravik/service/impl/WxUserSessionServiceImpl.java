/*
 * Adds to the MyBatis-Plus CRUD service for WxUserSession rows one query that asks the mapper for
 * the highest session id recorded for an openid.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.WxUserSession;
import cn.draravik.mapper.WxUserSessionMapper;
import cn.draravik.service.WxUserSessionService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class WxUserSessionServiceImpl extends ServiceImpl<WxUserSessionMapper, WxUserSession> implements WxUserSessionService {

    @Override
    public Long findMaxSessionId(String openid) {
        return baseMapper.selectMaxSessionId(openid);
    }
}
