/*
 * Checks the rating endpoints: questionnaire scoring, saving a 4S rating, reading it back,
 * recording answers for the eight major joints and fetching joint reports. joints posts answers
 * and reads the stored dia_record rows back, and report returns a report's data field. Both
 * helpers assert code 200 before returning.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONObject;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J54 ratings, the eight major joints and their reports. */
class RatingTest extends ApiTestBase {

    /**
     * Posts one answer per question number, answering "答" followed by the number, then returns all
     * of the part's dia_record rows for the phone 13800050201 in id order. The token must belong
     * to that phone, and repeated calls for one part add up rows.
     */
    private List<Map<String, Object>> joints(String t, String part, int area, int... numbers) throws Exception {
        List<Map<String, Object>> js = new java.util.ArrayList<>();
        for (int n : numbers) js.add(Map.of("number", n, "patientResponse", "答" + n));
        assertEquals(200, json(call(postJson("/applet/rating/eightMajorJoints", t, Map.of("part", part, "area", area, "joints", js)))).getIntValue("code"));
        return jdbc.queryForList("select * from dia_record where app_user_id=(select id from mobile_app_user where phone_number='13800050201')"
                + " and part=? order by id", part);
    }

    /**
     * Returns the data field, which is null for a part without a report.
     */
    private String report(String t, String part, int area) throws Exception {
        JSONObject r = json(call(postJson("/applet/rating/getReport", t, Map.of("part", part, "area", area))));
        assertEquals(200, r.getIntValue("code"));
        return r.getString("data");
    }

    @Test
    void j54_scoreSave4SAndGetRating() throws Exception {
        // Both the questionnaire and the rating are stored on this token's user.
        String phone = "13800050200", t = token(phone);
        // the first entry of question 3 gives the therapy; other questions are ignored
        call(postJson("/applet/rating/score", t, List.of(Map.of("no", 1, "options", List.of("B")), Map.of("no", 3, "options", List.of("A", "C")),
                Map.of("no", 3, "options", List.of("D")))));
        // Option E is refused with 数据错误.
        assertEquals("数据错误", json(call(postJson("/applet/rating/score", t, List.of(Map.of("no", 1, "options", List.of("E")))))).getString("message"));
        // only the rating and the evaluation result are taken from the body
        call(postJson("/applet/rating/save4SRating", t, Map.of("foursRating", "S4", "evaluationResult", "良好", "phoneNumber", "13800059999", "therapy", "X")));
        // The row is looked up by the token's phone; the phoneNumber and therapy sent in the body
        // were not used.
        Map<String, Object> row = jdbc.queryForMap("select * from mobile_app_user where phone_number=?", phone);
        // Therapy comes from the first question-3 entry, whose options A and C are joined with a
        // comma; the later D entry is not used.
        assertEquals("A,C", row.get("therapy"));
        assertEquals("S4", row.get("fours_rating"));
        assertEquals("良好", row.get("evaluation_result"));
        // getRating returns the same values as the row.
        JSONObject data = json(call(getAuth("/applet/rating/getRating", t))).getJSONObject("data");
        assertEquals("A,C", data.getString("therapy"));
        assertEquals("S4", data.getString("foursRating"));
        assertEquals(phone, data.getString("phoneNumber"));
    }

    @Test
    void j54_eightMajorJointsCatalogueAndReport() throws Exception {
        String t = token("13800050201");
        // Answers questions 1 and 3 of area 8 for 腰髋关节.
        List<Map<String, Object>> rows = joints(t, "腰髋关节", 8, 1, 3);
        assertEquals(2, rows.size());
        // The area and question texts are filled in from the part's catalogue by area and question
        // number.
        assertEquals("髋后侧臀深处", rows.get(0).get("area"));
        assertEquals("1.屁股里面深处隐隐胀痛吗？", rows.get(0).get("question"));
        assertEquals("答3", rows.get(1).get("response"));
        // Each row gets a 16-digit batch number, and both rows from one call share it.
        assertTrue(rows.get(0).get("batch_number").toString().matches("\\d{16}"));
        assertEquals(rows.get(0).get("batch_number"), rows.get(1).get("batch_number"));
        // This part's rows are read separately, so the first row is the one just written.
        assertEquals("拇指区", joints(t, "腱鞘指关节", 1, 2).get(0).get("area"));
        // wrist/elbow area 6 has no question 3
        Map<String, Object> wrist = joints(t, "腕肘关节", 6, 3).get(0);
        assertEquals("手腕内侧", wrist.get("area"));
        // Area 6 has no question 3, so the question column stays null while the area is still
        // filled.
        assertNull(wrist.get("question"));
        // an unknown part falls back to the shoulder catalogue but keeps its own name
        Map<String, Object> knee = joints(t, "膝关节", 6, 1).get(0);
        // The area and question texts come from the shoulder catalogue, while the stored part
        // stays 膝关节.
        assertEquals("腋下肩胛内侧区", knee.get("area"));
        assertEquals("后背手腋下深处疼吗？", knee.get("question"));

        // reports: the shoulder catalogue only by its own name; an unknown part has no report
        assertEquals("肩峰滑囊炎、肩袖上方肌腱磨损，长期抬手、侧睡压肩引发", report(t, "肩关节", 2));
        assertEquals("腰肌劳损、腰椎关节错位、轻度腰间盘膨出", report(t, "腰髋关节", 2));
        assertEquals("拇指腱鞘劳损、拇指关节疲劳、拇指肌腱卡压", report(t, "腱鞘指关节", 1));
        // The part that fell back to the shoulder catalogue gets no report: data is null.
        assertNull(report(t, "膝关节", 6));
    }
}
