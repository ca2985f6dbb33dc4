/*
 * Checks the physio-related applet endpoints: report text, dietary advice, prescriptions by
 * physio, exam grading, running consults and body areas. Each test inserts its rows through ins,
 * keeps the returned ids, then compares the endpoint's JSON or plain-text answer with them. Names
 * carry an H5 suffix so the checks can pick their own rows out of shared data. Some calls pass a
 * null token to show that the endpoint needs no login.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J52 physio reports and diet, J53 physio exam, J55 running consults, J56 thirteen areas. */
class PhysioTest extends ApiTestBase {

    /**
     * Inserts a treat_parameter row with part 膝 and the given symptom name, and returns the id
     * from ins.
     */
    private int tp(String name) {
        return ins("insert into treat_parameter(part,symptoms_name) values('膝',?)", name);
    }

    @Test
    void j52_reportByIdWithoutLogin() throws Exception {
        // The parameter's id is reused as the report_template id, so the template and the
        // parameter share one id.
        int id = tp("膝骨关节炎H5");
        jdbc.update("insert into report_template(id,text) values(?,'模板H5')", id);
        // With result 1 the stored template is returned as it is, with type 1, and the map holds
        // nothing more.
        JSONObject one = json(call(postJson("/applet/getReportById/" + id, null, Map.of("result", 1))));
        assertEquals(Map.of("id", id, "text", "模板H5", "type", 1), one);
        // With result 2 the text is built around the parameter's symptom name instead of the
        // template.
        JSONObject two = json(call(postJson("/applet/getReportById/" + id, null, Map.of("result", 2))));
        assertEquals(2, two.getIntValue("type"));
        assertTrue(two.getString("text").contains("经诊断您可能患有膝骨关节炎H5，"));
        // With result 2 the returned id lies between 1 and 13, not the template's id.
        assertTrue(two.getIntValue("id") >= 1 && two.getIntValue("id") <= 13);
        // Any result other than 1 or 2 ends in the generic error message.
        assertEquals("系统异常", json(call(postJson("/applet/getReportById/" + id, null, Map.of("result", 3)))).getString("message"));
    }

    @Test
    void j52_regulationFoodTherapyChuFang() throws Exception {
        String t = token("13800050300");
        String sql = "insert into sub_health_dietary_regulation(symptom_description,common_reasons,lack_nutrients,fruit_suggestion,vegetable_suggestion,"
                + "diagnostic_reference,detect_and_add) values(?,?,?,?,?,?,?)";
        // Both entries share the reason 熬夜 and the test 血常规, so the merged advice below can show
        // that duplicates are dropped.
        int r1 = ins(sql, "H5失眠多梦", "压力大、熬夜", "镁", "香蕉", "菠菜", "血常规", "检测：血镁；补充：镁片");
        int r2 = ins(sql, "H5口腔溃疡", "熬夜", "维生素B2", "猕猴桃", "西兰花", "血常规", "检测：B族；补充：复合维生素B");
        // The name filter returns only r1.
        JSONArray regs = JSONArray.parse(call(getAuth("/applet/getRegulation?name=H5失眠", t)));
        assertEquals(1, regs.size());
        assertEquals(r1, regs.getJSONObject(0).getIntValue("id"));

        // With one entry, the fruit and the vegetable are joined with ";" and detect_and_add is
        // appended as stored. With r1 and r2 together, the reasons become 压力大、熬夜, the nutrients
        // 镁、维生素B2 and the test 血常规 once, the list reads 香蕉、猕猴桃、菠菜、西兰花, and the detect/supplement
        // parts lose their 检测：/补充： labels and are joined with "；".
        assertTrue(json(call(postJson("/applet/getFoodTherapy", t, Map.of("numbers", List.of("" + r1))))).getString("data")
                .endsWith("由于压力大、熬夜的原因引起的，并且身体可能缺乏镁,建议您做一下血常规，更精准地查出病因。日常食疗建议多补充香蕉;菠菜。检测：血镁；补充：镁片"));
        // several entries: distinct reasons, nutrients and tests; fruits then vegetables; tests and supplements joined
        assertTrue(json(call(postJson("/applet/getFoodTherapy", t, Map.of("numbers", List.of("" + r1, "" + r2))))).getString("data")
                .endsWith("由于压力大、熬夜的原因引起的，并且身体可能缺乏镁、维生素B2,建议您做一下血常规，更精准地查出病因。日常食疗建议多补充香蕉、猕猴桃、菠菜、西兰花。微量元素检测与补充：血镁；镁片；B族；复合维生素B"));
        // An empty numbers list gives an empty response body.
        assertEquals("", call(postJson("/applet/getFoodTherapy", t, Map.of("numbers", List.of()))));

        // prescriptions: the pain areas of the users who ordered from the physio
        int physio = ins("insert into jk_physio(physio_name) values('处方技师')"), idle = ins("insert into jk_physio(physio_name) values('空闲技师')");
        // These three parameters act as pain areas, and their ids go into the users' pain_number.
        int a = tp("甲H5"), b = tp("乙H5"), c = tp("丙H5");
        // pain_number holds a comma-separated list of parameter ids; u1 has two, u2 one, and u3
        // none.
        int u1 = ins("insert into mobile_app_user(phone_number,pain_number) values('13800050301',?)", a + "," + b);
        int u2 = ins("insert into mobile_app_user(phone_number,pain_number) values('13800050302',?)", "" + c);
        int u3 = ins("insert into mobile_app_user(phone_number) values('13800050303')");
        int n = 0;
        // There are four orders for the same physio, with ids H5CF0 to H5CF3 and u1 appearing
        // twice.
        for (int u : new int[]{u1, u2, u3, u1}) jdbc.update("insert into mobile_order(order_id,mobile_user_id,physio_id) values(?,?,?)", "H5CF" + n++, u, physio);
        JSONArray cf = json(call(getAuth("/applet/getChuFang?physioId=" + physio, t))).getJSONArray("data");
        // Each symptom appears once even though u1 ordered twice, and u3 adds nothing. The names
        // are sorted because the response order is not checked.
        assertEquals(List.of("丙H5", "乙H5", "甲H5"), cf.stream().map(o -> ((JSONObject) o).getString("symptomsName")).sorted().collect(Collectors.toList()));
        // A physio without orders still gets code 200, with a null data field.
        JSONObject none = json(call(getAuth("/applet/getChuFang?physioId=" + idle, t)));
        assertEquals(200, none.getIntValue("code"));
        assertNull(none.get("data"));
    }

    @Test
    void j53_examsAndGrade() throws Exception {
        String t = token("13800050304");
        // The exam's type column holds the id of an exam_score row, which gives the points for a
        // right answer: 2 or 5.
        int s2 = ins("insert into exam_score(score) values(2)"), s5 = ins("insert into exam_score(score) values(5)");
        String sql = "insert into physio_exam(subject,type,title,answer,correct_answer) values(5005,?,?,?,?)";
        // Every exam has subject 5005, and its answer options are one string split on "&".
        int e1 = ins(sql, s2, "题一", "A.甲&B.乙", "A"), e2 = ins(sql, s2, "题二", "A.丙&B.丁", "B"), e3 = ins(sql, s5, "题三", "A.x&C.y", "C");
        JSONArray exams = JSONArray.parse(call(auth(post("/applet/physioExams").param("subject", "5005"), t)));
        assertEquals(3, exams.size());
        JSONObject first = exams.stream().map(o -> (JSONObject) o).filter(o -> o.getIntValue("id") == e1).findFirst().get();
        // The option string "A.甲&B.乙" comes back split on "&".
        assertEquals(List.of("A.甲", "B.乙"), first.getJSONArray("answers").toJavaList(String.class));
        assertEquals(s2, first.getIntValue("type"));

        // each right answer scores its type's score; wrong and blank answers score nothing
        assertEquals("4", call(postJson("/applet/gradeExam", t, List.of(Map.of("examId", e1, "answer", "A"), Map.of("examId", e2, "answer", "B"),
                Map.of("examId", e3, "answer", "A"), Map.of("examId", e3, "answer", "")))));
        // Trace of the earlier call: e1 and e2 right at 2 each make 4, and both e3 entries score
        // 0. Here e1 right (2) plus e3 right (5) makes 7.
        assertEquals("7", call(postJson("/applet/gradeExam", t, List.of(Map.of("examId", e1, "answer", "A"), Map.of("examId", e3, "answer", "C")))));
        assertEquals("0", call(postJson("/applet/gradeExam", t, List.of(Map.of("examId", e1, "answer", "B")))));
        // An empty answer list scores "0" and does not fail.
        assertEquals("0", call(postJson("/applet/gradeExam", t, List.of())));
    }

    @Test
    void j55_runConsults() throws Exception {
        String t = token("13800050305");
        String sql = "insert into run_consultation(lesion,conclusion,plan) values(?,?,?)";
        // a and b share the lesion 跑膝H5, and a and c share the conclusion 结论一.
        int a = ins(sql, "跑膝H5", "结论一", "方案一"), b = ins(sql, "跑膝H5", "结论二", "方案二"), c = ins(sql, "足底H5", "结论一", "方案三");
        JSONObject r = json(call(postJson("/applet/running/getRunConsultByIds", t, List.of(a, b, c))));
        // Lesions are de-duplicated and joined with ";".
        assertEquals("跑膝H5;足底H5", r.getString("lesion"));
        // Conclusions are de-duplicated and joined with a newline, so 结论一 appears once.
        assertEquals("结论一\n结论二", r.getString("conclusion"));
        assertEquals("方案一\n方案三", r.getString("plan"));  // one plan per lesion, the first
        // An empty id list is refused with this message.
        assertEquals("参数ids不能为空", json(call(postJson("/applet/running/getRunConsultByIds", t, List.of()))).getString("message"));
        JSONObject page = json(call(getAuth("/applet/running/getRunConsults?currentPage=1&pageSize=2", t)));
        assertEquals(2, page.getJSONArray("records").size());
        // The total is at least 3 and not exactly 3, because other rows may already exist.
        assertTrue(page.getIntValue("total") >= 3);
    }

    @Test
    void j56_thirteenAreas() throws Exception {
        String t = token("13800050306");
        // The highest id before inserting, with 0 for an empty table, lets the new rows be found
        // as id > before.
        int before = jdbc.queryForObject("select coalesce(max(id),0) from physio_thirteen_area", Integer.class);
        // No token is sent, and one call inserts both names.
        assertEquals(200, json(call(postJson("/applet/test/add13Area", null, List.of(Map.of("name", "颈部"), Map.of("name", "肩部"))))).getIntValue("code"));
        List<Integer> added = jdbc.queryForList("select id from physio_thirteen_area where id>?", Integer.class, before);
        assertEquals(2, added.size());
        // The later of the two added ids maps to 肩部, and the object holds only id and name.
        assertEquals(Map.of("id", added.get(1), "name", "肩部"), json(call(getAuth("/applet/physioArea/getOneById?id=" + added.get(1), t))));
        // An id well past the new rows gives an empty body.
        assertEquals("", call(getAuth("/applet/physioArea/getOneById?id=" + (added.get(1) + 1000), t)));
        int joint = ins("insert into joint(name) values('肩关节H5')");
        // The list is checked for a row inserted into the joint table, not into
        // physio_thirteen_area.
        JSONArray list = JSONArray.parse(call(getAuth("/applet/physioArea/list", t)));
        assertTrue(list.stream().anyMatch(o -> ((JSONObject) o).getIntValue("id") == joint && "肩关节H5".equals(((JSONObject) o).getString("name"))));
    }
}
