/*
 * Calls the /ai and /applet/doubao endpoints through MockMvc and checks both the JSON answers and
 * the rows they leave behind. Tests seed rows with jdbc, call an endpoint through the local
 * postJson helper without a login header, then read tables such as conversation, question,
 * wx_user_session and treat_parameter to confirm what was written. The expected Doubao codes
 * depend on whether an answer carries a 【…】 choice.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class AiTest extends ApiTestBase {

    /**
     * Passes a null token so no login header is sent, and parses the reply body as JSON.
     */
    private JSONObject postJson(String url, Object body) throws Exception {
        return json(call(postJson(url, null, body)));
    }

    @Test
    void j37_saveConversationWritesSummary() throws Exception {
        String openid = "o13800040010";
        // Each map holds one question and its chosen answers. The leading space in " 位置1" is
        // expected to be trimmed, because the summary maps that answer to a name just as it maps
        // 位置13.
        List<Map<String, List<String>>> qa = List.of(
                Map.of("1.您膝关节疼痛的具体位置是哪里？", List.of(" 位置1", "位置13", "位置99")),
                Map.of("年龄", List.of("30")),
                Map.of("5.在哪些特定动作或姿势下您的膝关节疼痛会明显出现或加重？", List.of("上楼", "下蹲")));
        JSONObject vo = postJson("/ai/saveConversation?openid=" + openid, qa);
        assertEquals("模板", vo.getString("content"));
        // The new session id is expected to be 32 lowercase hex characters.
        assertTrue(vo.getString("sessionId").matches("[0-9a-f]{32}"));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM conversation WHERE session_id = ?", vo.getString("sessionId"));
        assertEquals(openid, row.get("user_id"));
        assertEquals("模板", row.get("ai_diagnosis"));
        // The two known area codes become condition names while 位置99 is kept as it is. Area names
        // are joined with 、, and the two pain triggers are joined with 和.
        assertEquals("患者膝关节疼痛的具体位置是股四头肌肌腱炎、鹅足滑囊炎、位置99，年龄30，膝关节疼痛在以下情况加重：上楼和下蹲",
                row.get("symptom_summary"));

        // Counting rows first shows that the two refused calls write nothing. Both an empty
        // question list and an empty openid answer 参数错误 in content rather than an HTTP error.
        int rows = jdbc.queryForObject("SELECT COUNT(*) FROM conversation", Integer.class);
        assertEquals("参数错误", postJson("/ai/saveConversation?openid=" + openid, List.of()).getString("content"));
        assertEquals("参数错误", postJson("/ai/saveConversation?openid=", qa).getString("content"));
        assertEquals(rows, jdbc.queryForObject("SELECT COUNT(*) FROM conversation", Integer.class));

        // getTreatmentPlan: test data for a readable session (a saved one too), an error object otherwise
        jdbc.update("INSERT INTO conversation (session_id, user_id, qa_json) VALUES ('s4-1', ?, '[{\"年龄\":\"30\"}]')", openid);
        // A String body is sent as-is, so the session id itself is the request body. Any readable
        // session is expected to give patientId P12345.
        assertEquals("P12345", postJson("/ai/getTreatmentPlan", "s4-1").getString("patientId"));
        assertEquals("P12345", postJson("/ai/getTreatmentPlan", vo.getString("sessionId")).getString("patientId"));
        // qa_json stores each answer list joined with commas, so the last question holds the
        // single string 上楼,下蹲.
        assertTrue(row.get("qa_json").toString().endsWith("？\":\"上楼,下蹲\"}]"));
        assertTrue(postJson("/ai/getTreatmentPlan", "s4-none").getString("content").startsWith("出错了"));

        // askForAdvice is expected to echo the content and sort back, with type switched to AI.
        JSONObject reply = postJson("/ai/askForAdvice", Map.of("content", "膝盖疼", "sort", 1, "type", "user"));
        assertEquals("AI", reply.getString("type"));
        assertEquals("膝盖疼", reply.getString("content"));
        assertEquals(1, reply.getIntValue("sort"));
    }

    @Test
    void j38_questionOptionsAsValueTextPairs() throws Exception {
        // Options are stored as a JSON object keyed by letter. The answer turns each option into a
        // value/text pair in which both fields hold the option text, in insertion order.
        jdbc.update("INSERT INTO question (sort, options) VALUES (9041, '{\"A\":\"很痛\",\"B\":\"不痛\"}')");
        JSONObject q = json(call(get("/ai/getQustion/9041")));
        assertEquals(9041, q.getIntValue("sort"));
        assertNotNull(q.getInteger("id"));
        assertEquals(List.of(Map.of("value", "很痛", "text", "很痛"), Map.of("value", "不痛", "text", "不痛")),
                q.getJSONArray("optionValues").toJavaList(Map.class));
    }

    @Test
    void j42_saveSessions() throws Exception {
        String openid = "o13800040042";
        assertEquals(200, postJson("/ai/saveSession/" + openid, List.of(Map.of("sessionId", 5), Map.of("sessionId", 6))).getIntValue("code"));
        // Each posted id becomes its own wx_user_session row for the openid with session_time
        // filled in.
        assertEquals(List.of(5L, 6L), jdbc.queryForList("SELECT session_id FROM wx_user_session WHERE openid = ? AND session_time IS NOT NULL ORDER BY session_id",
                Long.class, openid));
    }

    /**
     * Asserts that the body code is 200 and returns the data field as text, which may be null.
     */
    private String manual(String number, String message) throws Exception {
        JSONObject r = postJson("/ai/manualAnswer", Map.of("number", number, "message", message));
        assertEquals(200, r.getIntValue("code"));
        return r.getString("data");
    }

    @Test
    void j43_manualAnswerRules() throws Exception {
        assertEquals("true", manual("1", "左膝盖疼"));
        assertEquals("false", manual("1", "腰疼"));
        // Questions 2 and 4 are yes/no checks: only 对的 and 是 give true, while the negatives and
        // the vague 嗯 give false.
        for (String n : List.of("2", "4")) {
            assertEquals("false", manual(n, "不对"));
            assertEquals("false", manual(n, "不是的"));
            assertEquals("true", manual(n, "对的"));
            assertEquals("true", manual(n, "是"));
            assertEquals("false", manual(n, "嗯"));
        }
        // Question 3 reads two area numbers out of mixed Chinese numerals and digits linked by 和,
        // 还有 or 跟, so 十三 becomes 13, and answers them comma-joined. A reply with no number gives
        // false.
        assertEquals("1,13", manual("3", "一号和十三区"));
        assertEquals("2,10", manual("3", "二还有十"));
        assertEquals("3,12", manual("3", "3跟十二"));
        assertEquals("false", manual("3", "不知道"));
        assertEquals("2,5", manual("5", "二和5"));
        assertEquals("false", manual("5", "没有"));
        // An empty reply still answers code 200, but with no data.
        assertNull(manual("1", ""));

        JSONObject answer = postJson("/ai/answer", Map.of("question", "哪里疼", "answer", "膝盖"));
        assertEquals(200, answer.getIntValue("code"));
        assertNull(answer.get("data"));
    }

    @Test
    void j44_treatRowsFromTemplates() throws Exception {
        jdbc.update("INSERT INTO diagnosis_template (location) VALUES ('膝4-1'), ('膝4-2')");
        // addTreat answers the bare text true and copies each template location into a
        // treat_parameter symptoms_name, keeping insertion order.
        assertEquals("true", call(get("/ai/addTreat")));
        assertEquals(List.of("膝4-1", "膝4-2"), jdbc.queryForList(
                "SELECT symptoms_name FROM treat_parameter WHERE symptoms_name LIKE '膝4-%' ORDER BY id", String.class));
    }

    // The Doubao stand-in replies with the first 【…】 choice in the prompt; an answer that itself carries
    // a choice makes it reply that choice.
    @Test
    void j45_doubaoJudgments() throws Exception {
        // Code 200 means the answer is judged relevant to the question, and 300 means it is not.
        assertEquals(200, postJson("/applet/doubao/getAnswer", Map.of("question", "哪里疼", "answer", "膝盖")).getIntValue("code"));
        assertEquals(300, postJson("/applet/doubao/getAnswer", Map.of("question", "哪里疼", "answer", "【不相干】")).getIntValue("code"));
        // Ids 6 and 8 are accepted. A plain answer gives 000, and an answer carrying 【no】 gives
        // 111.
        for (int id : List.of(6, 8)) {
            JSONObject yes = postJson("/applet/doubao/severity", Map.of("id", id, "answer", "两周"));
            assertEquals(200, yes.getIntValue("code"));
            assertEquals("000", yes.getString("data"));
            assertEquals("111", postJson("/applet/doubao/severity", Map.of("id", id, "answer", "【no】三个月")).getString("data"));
        }
        JSONObject refused = postJson("/applet/doubao/severity", Map.of("id", 7, "answer", "两周"));
        assertEquals(500, refused.getIntValue("code"));
        assertEquals("无效ID", refused.getString("message"));

        // The text is longer than 50 characters, so the expected report, its first 50 characters,
        // is a real cut.
        String text = "左膝盖疼了三个月，上下楼梯时更严重，晚上也会隐隐作痛，早上起床时有些僵硬，走路久了膝盖会肿起来，休息之后稍微好一些。";
        // This endpoint takes plain UTF-8 text rather than JSON, so the request is built by hand.
        JSONObject report = json(call(post("/applet/doubao/getReport").contentType("text/plain;charset=UTF-8").content(text)));
        assertEquals(200, report.getIntValue("code"));
        assertEquals(text.substring(0, 50), report.getString("data"));
    }
}
