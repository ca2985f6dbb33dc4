/*
 * Declares insert, update and listing by session id for Message records, outside MyBatis-Plus
 * BaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.Message;

import java.util.List;

public interface MessageMapper {
    void insertMessage(Message message);

    void updateMessage(Message msg);

    List<Message> selectBySessionIdList(String sessionId);
}
