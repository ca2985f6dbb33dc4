/*
 * Turns a patient's knee-symptom questionnaire into a stored consultation, and also runs a
 * turn-by-turn chat consultation against a chat-completions API. saveConversation checks the
 * answers and folds them into one prose summary using the two static lookup tables. In one
 * transaction it then inserts a conversation row and updates that row with the diagnosis text.
 * getTreatmentPlan later reads the row back by session id and parses the qa_json that the save
 * wrote. reply000 keeps a session id and a turn counter (sort) that the caller must send back each
 * turn; it replays the stored message rows to getChatCompletion, which posts them and returns the
 * model's text.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.Conversation;
import cn.draravik.entity.po.Message;
import cn.draravik.entity.vo.ReplyVo;
import cn.draravik.mapper.ConversationMapper;
import cn.draravik.mapper.MessageMapper;
import cn.draravik.service.AIAdviceService;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
@EnableTransactionManagement
public class AIAdviceServiceImpl implements AIAdviceService {
    private static final Logger log = LoggerFactory.getLogger(AIAdviceServiceImpl.class);
    /**
     * Sent as the bearer token on every request that getChatCompletion builds.
     */
    private static final String DP_API_KEY = "YOUR_DEEPSEEK_API_KEY";
    private static final String DP_API_URL = "https://api.deepseek.com/chat/completions";
    /**
     * Created here with default settings rather than injected, so exchange throws
     * HttpStatusCodeException for 4xx and 5xx replies.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private static final String MODEL_NAME = "deepseek-chat";

    private final ConversationMapper conversationMapper;
    private final MessageMapper messageMapper;

    // 问题映射常量
    private static final Map<String, String> QUESTION_MAPPING = new HashMap<>();
    /**
     * Maps the pain-location codes 位置1 to 位置13 to the terms put into the summary;
     * replacePainLocations passes any code missing from this table through unchanged.
     */
    private static final Map<String, String> PAIN_LOCATION_MAPPING = new HashMap<>();

    // 系统提示常量
    private static final String SYSTEM_PROMPT =
            "你是一位专业的膝关节医疗顾问，我会提供收集的用户信息，请你根据信息给出符合用户病情的诊断参考报告。" +
                    "报告内容包括：一、初步诊断 二、病因及机制分析（1.诊断结论 2.形成原因） " +
                    "三、康复建议。要求详细、专业、只提供内容即可，不要多余的解释。";

    static {
        // 初始化问题映射
        QUESTION_MAPPING.put("性别", "性别");
        QUESTION_MAPPING.put("年龄", "年龄");
        QUESTION_MAPPING.put("身高", "身高");
        QUESTION_MAPPING.put("体重", "体重");
        // Lookups use the exact incoming question text, numbering and punctuation included
        // (question 9 ends with an ASCII '?'); a question that differs in any character uses its
        // own text as the prefix.
        QUESTION_MAPPING.put("1.您膝关节疼痛的具体位置是哪里？", "膝关节疼痛的具体位置是");
        QUESTION_MAPPING.put("2.您的膝关节疼痛持续了多长时间？", "膝关节疼痛持续");
        QUESTION_MAPPING.put("3.您当前的膝关节疼痛程度如何？", "当前膝关节疼痛程度为");
        QUESTION_MAPPING.put("4.您的膝关节主要是哪种类型的疼痛？", "膝关节疼痛类型为");
        QUESTION_MAPPING.put("5.在哪些特定动作或姿势下您的膝关节疼痛会明显出现或加重？", "膝关节疼痛在以下情况加重：");
        QUESTION_MAPPING.put("6.您的膝关节疼痛是否会向其他部位扩散或放射？", "膝关节疼痛扩散情况：");
        QUESTION_MAPPING.put("7.您的膝关节还有哪些伴随症状？", "膝关节伴随症状：");
        QUESTION_MAPPING.put("8.您的膝关节在哪些活动方向上感到受限？", "膝关节活动受限方向：");
        QUESTION_MAPPING.put("9.您是否感觉膝关节不稳定?", "膝关节不稳定表现：");
        QUESTION_MAPPING.put("10.您认为导致您膝关节疼痛的主要原因是什么？", "导致膝关节疼痛的主要原因：");

        // 初始化疼痛位置映射
        PAIN_LOCATION_MAPPING.put("位置1", "股四头肌肌腱炎");
        PAIN_LOCATION_MAPPING.put("位置2", "股内侧肌拉伤");
        PAIN_LOCATION_MAPPING.put("位置3", "股直肌肌腱炎髌上囊囊肿");
        PAIN_LOCATION_MAPPING.put("位置4", "膝关节外侧疼痛");
        PAIN_LOCATION_MAPPING.put("位置5", "髌骨外侧疼痛");
        PAIN_LOCATION_MAPPING.put("位置6", "髌骨综合征");
        PAIN_LOCATION_MAPPING.put("位置7", "髌骨内侧疼痛");
        PAIN_LOCATION_MAPPING.put("位置8", "膝关节内侧疼痛");
        PAIN_LOCATION_MAPPING.put("位置9", "半月板损伤");
        PAIN_LOCATION_MAPPING.put("位置10", "脂肪垫炎");
        PAIN_LOCATION_MAPPING.put("位置11", "髌腱炎");
        PAIN_LOCATION_MAPPING.put("位置12", "胫骨骨骺炎");
        PAIN_LOCATION_MAPPING.put("位置13", "鹅足滑囊炎");
    }

    /**
     * Returns the given object unchanged, with no storage and no API call.
     */
    @Override
    public ReplyVo reply(ReplyVo vo) {
        return vo;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ReplyVo saveConversation(List<Map<String, List<String>>> conversation, String openid) {
        ReplyVo vo = new ReplyVo();
        // validateParams returns true for invalid input, so this is the failure path; it answers
        // with a message instead of throwing, so nothing is written.
        if(validateParams(conversation, openid)){
            vo.setContent("参数错误");
            return vo;
        }

        try {
            // 1. 构建症状摘要
            String summary = buildSymptomSummary(conversation);

            // 2. 保存对话记录
            Conversation conversationInfo = saveConversationToDB(conversation, openid, summary);
            // The id generated during the insert is the handle a client later passes to
            // getTreatmentPlan.
            String sessionId = conversationInfo.getSessionId();

            //3.保存诊断信息
            String response = "模板";
            vo.setContent(response);
            vo.setSessionId(sessionId);
            // The row already exists from the insert, so the diagnosis is written by an update;
            // both statements run in the surrounding transaction.
            conversationInfo.setAiDiagnosis(response);
            conversationMapper.updateConversation(conversationInfo); // 如果修改完了，就需要更新
            return vo;
        } catch (Exception e) {
            log.error("调用 DeepSeek API 失败", e);
            // Rethrowing as an unchecked exception lets rollbackFor undo the insert when summary
            // building, the insert or the update fails.
            throw new RuntimeException("出现错误，AI助手暂时无法响应您的请求，请稍后再试。", e);
        }
    }

    /*
    *   生成康复计划
    * */
    @Override
    public JSONObject getTreatmentPlan(String sessionId) {
        // Blank ids are rejected before the try block, so they throw instead of producing the
        // error JSON below.
        if(StringUtils.isBlank(sessionId)){
            throw new IllegalArgumentException("参数错误");
        }
        JSONObject plan = new JSONObject();
        JSONObject errorResponse = new JSONObject();
        try {
           // 1. 获取对话信息
            Conversation conversation = this.conversationMapper.selectBySessionId(sessionId);

            // 2. 构建数据
            String qaJson = conversation.getQaJson();
            ObjectMapper objectMapper = new ObjectMapper();

            // qa_json is a JSON array of question-to-answer-string objects, as
            // saveConversationToDB writes it; for an unknown session the conversation is null and
            // getQaJson throws a NullPointerException, which the catch below handles.
            List<Map<String, String>> qaList = objectMapper.readValue(qaJson, new TypeReference<List<Map<String, String>>>(){});
            System.out.println(qaList);
            System.out.println(qaList);
            System.out.println(qaList);

            // 测试数据
            plan.put("patientId","P12345");

            return plan;
        } catch (Exception e) {
            // Failures come back inside the returned JSON under content rather than as exceptions,
            // so callers have to check for that key.
            errorResponse.put("content","出错了"+e.getMessage());
            return errorResponse;
        }
    }



    // ======================= 工具方法 =======================
    /**
     * 验证参数
     */
    private boolean validateParams(List<Map<String, List<String>>> conversation, String openid) {
        // True means invalid: a null or empty list, or a null or empty openid. A list that holds
        // only empty maps still passes.
        return conversation == null || conversation.isEmpty() ||
                openid == null || openid.isEmpty();
    }

    /**
     * 构建症状摘要
     */
    private String buildSymptomSummary(List<Map<String, List<String>>> conversation) {
        // Example: [{性别:[男]}, {年龄:[30]}] gives 患者性别男，年龄30, each mapped prefix followed by its
        // answer and a full-width comma, the last comma then removed.
        StringBuilder summary = new StringBuilder("患者");

        for (Map<String, List<String>> item : conversation) {
            for (Map.Entry<String, List<String>> entry : item.entrySet()) {
                String question = entry.getKey();
                List<String> answers = entry.getValue();

                // 获取描述前缀
                String description = QUESTION_MAPPING.getOrDefault(question, question);

                // 处理特殊问题
                if ("1.您膝关节疼痛的具体位置是哪里？".equals(question)) {
                    String processedAnswer = replacePainLocations(answers);
                    summary.append(description).append(processedAnswer).append("，");
                } else {
                    // 处理其他问题
                    String answerStr = answers.size() == 1 ? answers.get(0) : String.join("和", answers);
                    summary.append(description).append(answerStr).append("，");
                }
            }
        }

        // 移除最后一个逗号
        if (summary.charAt(summary.length() - 1) == '，') {
            summary.setLength(summary.length() - 1);
        }

        return summary.toString();
    }

    /**
     * 保存对话到数据库
     */
    private Conversation saveConversationToDB(List<Map<String, List<String>>> conversation,
                                        String openid,
                                        String summary) {
        // Removing the four hyphens from the UUID leaves a 32-character hexadecimal id.
        String sessionId = UUID.randomUUID().toString().replace("-", "");

        Conversation conversationInfo = new Conversation();
        conversationInfo.setSessionId(sessionId);
        conversationInfo.setUserId(openid);
        // qa_json holds each question with its answers joined by commas, the JSON getTreatmentPlan reads.
        List<Map<String, String>> qaList = new ArrayList<>();
        for (Map<String, List<String>> item : conversation) {
            // LinkedHashMap keeps the questions in the order the incoming map iterates them, so
            // the stored JSON object follows that order; a map with two questions gives one object
            // with two keys.
            Map<String, String> qa = new LinkedHashMap<>();
            item.forEach((question, answers) -> qa.put(question, String.join(",", answers)));
            qaList.add(qa);
        }
        conversationInfo.setQaJson(JSON.toJSONString(qaList));
        conversationInfo.setSymptomSummary(summary);

        // The row is inserted before returning so that the caller's later update has a row to
        // change.
        conversationMapper.insertConversation(conversationInfo);

        return conversationInfo;
    }

    /**
     * 构建消息列表
     */
    private List<Map<String, String>> buildMessageList(String summary) {
        // Builds the two-message list for a chat-completions call: the fixed system prompt, then
        // the summary prefixed with 信息：.
        List<Map<String, String>> messageList = new ArrayList<>();

        // 添加系统消息
        messageList.add(createMessage("system", SYSTEM_PROMPT));

        // 添加用户消息
        messageList.add(createMessage("user", "信息：" + summary));

        return messageList;
    }

    /**
     * 创建消息对象
     */
    private Map<String, String> createMessage(String role, String content) {
        // Each message is a role/content map, the shape that the messages array in
        // getChatCompletion's request body carries.
        Map<String, String> message = new HashMap<>();
        message.put("role", role);
        message.put("content", content);
        return message;
    }

    /**
     * 替换疼痛位置
     */
    private String replacePainLocations(List<String> locations) {
        // Example: [位置1, " 位置9 ", 位置99, 其他] gives 股四头肌肌腱炎、半月板损伤、位置99、其他; trimming before the
        // lookup means padding does not block a match.
        List<String> replacedLocations = new ArrayList<>();
        for (String loc : locations) {
            String trimmedLoc = loc.trim();
            if (trimmedLoc.startsWith("位置")) {
                String medicalTerm = PAIN_LOCATION_MAPPING.get(trimmedLoc);
                if (medicalTerm != null) {
                    replacedLocations.add(medicalTerm);
                } else {
                    replacedLocations.add(trimmedLoc);
                }
            } else {
                replacedLocations.add(trimmedLoc);
            }
        }
        return String.join("、", replacedLocations);
    }

    /**
     * Runs one turn of the consultation. The caller sends sort 1 to start; each reply carries
     * sessionId and the next sort, which the caller sends back with its answer so that the row
     * stored at that sort receives the user's text before the history is sent to the API.
     */
    @Transactional(rollbackFor = Exception.class)
    public ReplyVo reply000(ReplyVo vo) { // 负责接收用户消息
        try {
            String userMessage = vo.getContent();
            Integer sort = vo.getSort();
            List<Map<String,String>> userMessageList = new ArrayList<>();

            Map<String,String> systemMessage = new HashMap<>();
            // The prompt asks for only the next question, or exactly 无关 when the answer is
            // unrelated; the equality check further down depends on that exact text.
            String content = "你是一位专业的膝关节医疗顾问," +
                    "我想打造一个智能化理疗问诊平台，通过动态流程引擎实现全自动问诊路径控制，" +
                    "确保在10分钟内高效完成从症状收集到初步诊断的全流程，同时支持基于患者实时回答的智能分支跳转，保障问诊过程的专业性与时效性。" +
                    "一期建设主要实现膝盖疼痛、损伤等顽疾的诊断治疗。我会提供给你用户的回复,你根据最新的回复判断下一次提问的问题,问题围绕这些维度展开：'主要症状','症状时长','伴随症状','损伤机制'" +
                    "只提供给我问题本身即可，不要多余的回复，例如：用户：我头疼。AI:头疼多久了？" +
                    "额外要求：若该回复和诊断膝盖无关,请输出'无关'二字，不需要多余的解释。";
            systemMessage.put("role", "system");
            systemMessage.put("content",content);
            userMessageList.add(systemMessage);

            // 开始新的问诊
            Message message =new Message();
            String sessionId = "";
            // The Integer is unboxed for this comparison, so a null sort throws, and the outer
            // catch turns that into a RuntimeException.
            if(vo.getSort() == 1){
                sessionId = UUID.randomUUID().toString().replace("-", "");
                Conversation conversation = new Conversation();
                conversation.setSessionId(sessionId);
                conversation.setUserId(vo.getOpenid());
                // A new session stores the conversation row and a first message under sort 1 that
                // pairs a fixed greeting with the user's opening text.
                conversationMapper.insertConversation(conversation); // 新建问诊

                // 保存聊天记录
                message.setSessionId(sessionId);
                message.setSort(sort);
                message.setAiMessage("请问有什么可以帮助你？"); // AI 回复消息
                message.setUserMessage(vo.getContent());
                messageMapper.insertMessage(message);
            }else{ // 获取对话信息
                sessionId = vo.getSessionId();
                // 保存用户对上一条AI提问的回复
                message.setSessionId(sessionId);
                message.setSort(sort);
                message.setUserMessage(userMessage);
                // Only the session id, the sort and the user text are set here, matching the row
                // that the previous turn inserted with just the AI question at this sort.
                messageMapper.updateMessage(message);
                List<Message> messageList = messageMapper.selectBySessionIdList(sessionId);
                // Each stored row is replayed as an assistant message followed by a user message,
                // in the order the mapper returns the rows.
                for(Message messageInfo : messageList){
                    // 添加AI回复
                    Map<String,String> assistantMsg = new HashMap<>();
                    assistantMsg.put("role","assistant");
                    assistantMsg.put("content",messageInfo.getAiMessage());
                    userMessageList.add(assistantMsg);
                    // 添加用户回复
                    Map<String,String> userMsg = new HashMap<>();
                    userMsg.put("role","user");
                    userMsg.put("content",messageInfo.getUserMessage());
                    userMessageList.add(userMsg);
                }
            }
            // 调用AI getChatCompletion
            Map<String,String> userMessageMap = new HashMap<>();
            userMessageMap.put("role","user");
            userMessageMap.put("content","用户回复："+userMessage);
            // The current answer goes last, prefixed with 用户回复：, so the model bases its next
            // question on it.
            userMessageList.add(userMessageMap);
            System.out.println(userMessageList);

            String response = getChatCompletion(userMessageList);
            Message nextMessage = new Message();
            // Example: sort 3 in gives nextSort 4; the new question is stored under 4 and the
            // caller gets 4 back to send with its answer.
            Integer nextSort = (sort+1);
            // An exact 无关 reply stores no new row, yet the returned sort still goes up by one.
            if(!"无关".equals(response)){ // 回复与问诊相关时设置下一条消息
                nextMessage.setSessionId(sessionId);
                nextMessage.setSort(nextSort);
                nextMessage.setAiMessage(response);
                messageMapper.insertMessage(nextMessage);
            }
            System.out.println("AI 回复: " + response);
            vo.setContent(response); // 设置回复
            vo.setSort(nextSort); // 设置排序
            vo.setSessionId(sessionId); // vo 中设置 sessionId
            return vo;
        } catch (Exception e) {
            log.error("调用 DeepSeek API 失败", e);
            vo.setContent("很抱歉，AI助手暂时无法响应您的请求，请稍后再试。");
            throw new RuntimeException("出现错误，AI助手暂时无法响应您的请求，请稍后再试。", e);
        }
    }

    // 构造请求头和请求体
    public String getChatCompletion(List<Map<String, String>> userMessageList) throws Exception {
        // 构建请求头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(DP_API_KEY);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // 构建请求体
        Map<String, Object> body = new HashMap<>();
        body.put("model", MODEL_NAME);
        body.put("messages", userMessageList);
        // stream false asks for one complete JSON body instead of chunks; max_tokens limits the
        // generated reply to 1024 tokens.
        body.put("stream", false);
        body.put("max_tokens", 1024);

        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        try {
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(
                    DP_API_URL,
                    HttpMethod.POST,
                    requestEntity,
                    String.class
            );

            // 处理响应
            if (response.getStatusCode() == HttpStatus.OK) {
                // The answer text is read from choices[0].message.content; an empty choices array
                // throws IndexOutOfBoundsException, which reaches the final catch.
                Map<String, Object> result = objectMapper.readValue(response.getBody(), Map.class);
                List<Map<String, Object>> choices = (List<Map<String, Object>>) result.get("choices");
                Map<String, Object> message = (Map<String, Object>) choices.get(0).get("message");
                return (String) message.get("content");
            } else {
                // Non-OK statuses that the template does not treat as errors end up here; the
                // final catch below catches this exception and wraps it again with the 未知API错误
                // prefix.
                String errorMsg = "DeepSeek API 返回错误状态: " + response.getStatusCode();
                log.error(errorMsg);
                throw new Exception(errorMsg);
            }

        } catch (HttpStatusCodeException e) {
            // HttpStatusCodeException is a subclass of RestClientException, so this catch has to
            // stay above that one for the status code and response body to appear in the message.
            String errorMsg = String.format("DeepSeek API 错误: %d - %s",
                    e.getStatusCode().value(),
                    e.getResponseBodyAsString());
            log.error(errorMsg);
            throw new Exception(errorMsg, e);

        } catch (JsonProcessingException e) {
            String errorMsg = "响应JSON解析失败: " + e.getMessage();
            log.error(errorMsg);
            throw new Exception(errorMsg, e);

        } catch (ClassCastException | NullPointerException e) {
            // A missing choices or message key, or a value of an unexpected type, ends up here.
            String errorMsg = "API响应格式异常: " + e.getMessage();
            log.error(errorMsg);
            throw new Exception(errorMsg, e);

        } catch (RestClientException e) {
            String errorMsg = "API请求失败: " + e.getMessage();
            log.error(errorMsg);
            throw new Exception(errorMsg, e);

        } catch (Exception e) {
            // Every failure leaves this method as a checked Exception that keeps the original as
            // its cause; reply000 then turns it into a RuntimeException.
            String errorMsg = "未知API错误: " + e.getMessage();
            log.error(errorMsg);
            throw new Exception(errorMsg, e);
        }
    }

    /**
     * Spring supplies both mappers through this single constructor.
     */
    public AIAdviceServiceImpl(ConversationMapper conversationMapper, MessageMapper messageMapper) {
        this.conversationMapper = conversationMapper;
        this.messageMapper = messageMapper;
    }
}
