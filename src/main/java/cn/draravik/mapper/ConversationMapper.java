/*
 * Declares insert, update and lookup by session id for Conversation records, outside MyBatis-Plus
 * BaseMapper.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.Conversation;

public interface ConversationMapper {
    void insertConversation(Conversation conversation);

    void updateConversation(Conversation c);

    Conversation selectBySessionId(String sessionId);
}
