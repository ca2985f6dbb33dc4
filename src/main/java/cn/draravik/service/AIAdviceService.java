/*
 * Declares the AI advice operations: replying, saving a conversation for an openid, and fetching a
 * treatment plan by session id.
 */
package cn.draravik.service;

import cn.draravik.entity.vo.ReplyVo;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

public interface AIAdviceService {
    ReplyVo reply(ReplyVo replyVo);

    ReplyVo saveConversation(List<Map<String, List<String>>> conversation, String openid);

    JSONObject getTreatmentPlan(String sessionId);
}
