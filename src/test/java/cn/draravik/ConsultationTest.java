/*
 * Covers consultation records and prescriptions, the clinic work log and inventory statistics
 * through their applet endpoints. save builds a saveRecord body with four answers keyed 11 to 14
 * and an optional pattern, and the tests compare the returned view with the stored
 * user_consultation_record row. Pattern 1 turns answer wording into diagnoses, while pattern 2
 * takes each judgment from Doubao. The saved record id is then reused to test signatures and
 * reading and listing as owner, physio and stranger.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONObject;
import java.time.LocalDate;
import java.util.*;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J46 consultation and prescriptions, J47 clinic work log, J48 inventory statistics. */
class ConsultationTest extends ApiTestBase {

    /**
     * Answers that each set off one pattern-1 diagnosis: COLD gives 寒湿痹阻型 and WORK gives 筋脉瘀滞劳损型.
     * WEAK gives 肝肾亏虚型 when the duration is long enough.
     */
    private static final String COLD = "怕冷，遇冷加重，热敷舒服", WORK = "走路、干活后疼得厉害，休息减轻", WEAK = "经常腰酸腿软，上下楼无力打软腿";

    /**
     * cqs needs at least four non-null entries, since Map.of rejects nulls. The HashMap copy is
     * needed because Map.of is immutable and pattern is only put in when given.
     */
    private JSONObject save(String token, Integer pattern, String areas, String duration, String... cqs) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("patientName", "患者甲", "painAreaNo", areas, "painDuration", duration, "level", "5",
                "cqs", Map.of("11", cqs[0], "12", cqs[1], "13", cqs[2], "14", cqs[3])));
        if (pattern != null) body.put("pattern", pattern);
        return json(call(postJson("/applet/consultation/saveRecord", token, body)));
    }

    @Test
    void j46_saveRecordPattern1RulesAndPrescriptions() throws Exception {
        String phone = "13800050001", t = token(phone);
        int uid = jdbc.queryForObject("select id from mobile_app_user where phone_number=?", Integer.class, phone);
        // painAreaNo is a comma list of treat_parameter ids. Each id's part feeds pain_area and
        // its symptoms_name feeds clinicalDia.
        int a = ins("insert into treat_parameter(part,symptoms_name) values('左膝','半月板损伤')");
        int b = ins("insert into treat_parameter(part,symptoms_name) values('右膝','滑膜炎')");
        // A work-log row with the same name and phone, dated today, supplies medicalTreatment.
        ins("insert into clinic_work_log(name,phone_number,create_time,medical_treatment) values('患者甲',?,?,'针灸一次')", phone, LocalDate.now());

        JSONObject vo = save(t, 1, a + "," + b, "三年以上", COLD, "无", WORK, WEAK);
        // Three of the four answers match, so the result is three diagnoses joined by commas.
        assertEquals("寒湿痹阻型,筋脉瘀滞劳损型,肝肾亏虚型", vo.getString("chineseDiagnosis"));
        assertEquals("半月板损伤;滑膜炎;", vo.getString("clinicalDia"));
        assertEquals("针灸一次", vo.getString("medicalTreatment"));
        // The batch number is JK-, today's date as yyyyMMdd, then ten digits.
        assertTrue(vo.getString("batchNumber").matches("JK-" + LocalDate.now().toString().replace("-", "") + "\\d{10}"));
        assertTrue(vo.getString("drugPrice").matches("[1-9]\\d\\d"));
        assertTrue(vo.getString("taboo").startsWith("患者姓名：患者甲,病因:半月板损伤;滑膜炎;"));  // Doubao stand-in: head of the description
        Map<String, Object> row = jdbc.queryForMap("select * from user_consultation_record where user_id=? order by id desc limit 1", uid);
        // pain_area lists each area's part, each followed by a semicolon.
        assertEquals("左膝;右膝;", row.get("pain_area"));
        assertEquals("中医科", row.get("department"));
        assertEquals(phone, row.get("phone_number"));
        int id = (Integer) row.get("id");

        // one pain area; the 一年以上/三年以上 duration is needed for 肝肾亏虚型; 怕热 gives 湿热瘀阻型
        assertEquals("湿热瘀阻型,", save(t, 1, "" + a, "半年", "怕热，局部发热，冷敷舒服", "无", "无", WEAK).getString("chineseDiagnosis"));
        // Without WEAK the 一年以上 duration adds nothing, and the swelling answer alone gives 寒湿痹阻型.
        assertEquals("寒湿痹阻型,", save(t, 1, "" + a, "一年以上", "无", "膝盖沉重肿胀，阴天积液加重", "无", "无").getString("chineseDiagnosis"));
        // A body without pattern is refused with the message pattern???.
        assertEquals("pattern???", json(call(postJson("/applet/consultation/saveRecord", t, Map.of("painAreaNo", "" + a)))).getString("message"));

        // electronic signature: a known name sets its column, an unknown one nothing
        call(postJson("/applet/consultation/electronicSignature", t, Map.of("id", id, "name", "coordinatorSignUrl", "url", "http://s/c.png")));
        // An unknown name such as other writes no column, so the other sign URLs stay null.
        call(postJson("/applet/consultation/electronicSignature", t, Map.of("id", id, "name", "other", "url", "http://s/x.png")));
        Map<String, Object> signed = jdbc.queryForMap("select * from user_consultation_record where id=?", id);
        assertEquals("http://s/c.png", signed.get("coordinator_sign_url"));
        assertNull(signed.get("electronic_prescription_url"));
        assertNull(signed.get("proofreader_sign_url"));

        JSONObject one = json(call(getAuth("/applet/consultation/getPrescription?id=" + id, t)));
        LocalDate d = LocalDate.now();
        // currentTime is today's date written with 年, 月 and 日, with month and day unpadded.
        assertEquals(d.getYear() + "年" + d.getMonthValue() + "月" + d.getDayOfMonth() + "日", one.getString("currentTime"));
        assertEquals("半月板损伤;滑膜炎;", one.getString("clinicalDia"));

        // own list: only this user's three records
        JSONObject own = json(call(postJson("/applet/consultation/getOwnPrescriptionList", t, Map.of("currentPage", 1, "pageSize", 10))));
        // Three saves succeeded for this user; the call without pattern stored nothing.
        assertEquals(3, own.getIntValue("total"));

        // physio list: refused without a physio identity, else filtered by patient name
        String other = token("13800050002");
        // A user whose phone matches no jk_physio row is refused with 暂无理疗师身份信息！.
        assertEquals("暂无理疗师身份信息！", json(call(postJson("/applet/consultation/getPrescriptionList", other, Map.of()))).getString("message"));
        // Adding a physio with this user's phone gives the user a physio identity.
        ins("insert into jk_physio(physio_name,physio_tel) values('理疗师五','13800050002')");
        JSONObject list = json(call(postJson("/applet/consultation/getPrescriptionList", other, Map.of("queryBody", Map.of("patientName", "患者甲")))));
        // At least three, because every save in this class uses the name 患者甲. Each returned record
        // must match the name filter.
        assertTrue(list.getIntValue("total") >= 3);
        list.getJSONArray("records").forEach(r -> assertEquals("患者甲", ((JSONObject) r).getString("patientName")));

        // a physio may read the record; another user may neither read nor sign it
        assertEquals("半月板损伤;滑膜炎;", json(call(getAuth("/applet/consultation/getPrescription?id=" + id, other))).getString("clinicalDia"));
        // A stranger gets code 403 in the body, and their signature attempt writes nothing.
        String stranger = token("13800050006");
        assertEquals(403, json(call(getAuth("/applet/consultation/getPrescription?id=" + id, stranger))).getIntValue("code"));
        call(postJson("/applet/consultation/electronicSignature", stranger, Map.of("id", id, "name", "proofreaderSignUrl", "url", "http://s/p.png")));
        assertNull(jdbc.queryForObject("select proofreader_sign_url from user_consultation_record where id=?", String.class, id));
    }

    @Test
    void j46_saveRecordPattern2ThroughDoubao() throws Exception {
        String t = token("13800050003");
        int a = ins("insert into treat_parameter(part,symptoms_name) values('腰','腰肌劳损')");
        // the stand-in answers the first "回复<word>" it sees: the prompts' yes unless the patient's answer offers one
        assertEquals("寒湿痹阻型,寒湿痹阻型,筋脉瘀滞劳损型,筋脉瘀滞劳损型,",
                save(t, 2, "" + a, "半年", "冷", "肿", "累", "不酸").getString("chineseDiagnosis"));
        // A reply of no turns answer 11 into 湿热瘀阻型 and answer 14 into 肝肾亏虚型. With the default yes,
        // each of the four answers names a diagnosis.
        assertEquals("湿热瘀阻型,寒湿痹阻型,筋脉瘀滞劳损型,肝肾亏虚型",
                save(t, 2, "" + a, "半年", "回复no", "肿", "累", "回复no").getString("chineseDiagnosis"));
        // With false for answers 11 and 14 and no for 12 and 13, no diagnosis is named and the
        // result is empty.
        assertEquals("", save(t, 2, "" + a, "半年", "回复false", "回复no", "回复no", "回复false").getString("chineseDiagnosis"));
    }

    @Test
    void j47_clinicWorkLog() throws Exception {
        String t = token("13800050004");
        call(postJson("/applet/clinic/addLog", t, Map.of("name", "日志五号", "phoneNumber", "13800050004", "medicalTreatment", "推拿")));
        Map<String, Object> row = jdbc.queryForMap("select * from clinic_work_log where phone_number='13800050004'");
        // create_time is set to today's date even though the request did not send it.
        assertEquals(java.sql.Date.valueOf(LocalDate.now()), row.get("create_time"));
        // Only medicalTreatment is sent, keyed by id.
        call(postJson("/applet/clinic/editLog", t, Map.of("id", row.get("id"), "medicalTreatment", "拔罐")));
        // The list matches substrings of both the name and the phone.
        JSONObject page = json(call(postJson("/applet/clinic/list", t, Map.of("queryBody", Map.of("name", "五号", "phoneNumber", "0050004")))));
        assertEquals(1, page.getIntValue("total"));
        assertEquals("拔罐", page.getJSONArray("records").getJSONObject(0).getString("medicalTreatment"));
    }

    @Test
    void j48_inventoryStatistics() throws Exception {
        String t = token("13800050005");
        // Type 55 is used only here, so the count by type sees just these two rows.
        call(postJson("/applet/inventory/addStatistics", t, Map.of("type", 55, "productName", "艾条H5", "quantityInStock", 10, "outboundQuantity", 3)));
        call(postJson("/applet/inventory/addStatistics", t, Map.of("type", 55, "productName", "膏药H5", "quantityInStock", 4, "outboundQuantity", 4)));
        JSONObject page = json(call(postJson("/applet/inventory/getStatistics", t, Map.of("queryBody", Map.of("type", 55, "productName", "艾条")))));
        assertEquals(1, page.getIntValue("total"));
        JSONObject r = page.getJSONArray("records").getJSONObject(0);
        // remainingQuantity is stock minus outbound: 10 − 3 = 7.
        assertEquals(7, r.getIntValue("remainingQuantity"));
        assertEquals(LocalDate.now().toString(), r.getString("createTime"));
        int id = r.getIntValue("id");
        call(postJson("/applet/inventory/updateStatistics", t, Map.of("id", id, "quantityInStock", 20, "outboundQuantity", 5)));
        // The update recomputes it: 20 − 5 = 15.
        assertEquals(15, jdbc.queryForObject("select remaining_quantity from inventory_statistics where id=?", Integer.class, id));
        call(auth(post("/applet/inventory/deleteStatistics").param("id", "" + id), t));
        // Delete takes the id as a form parameter; only the 膏药H5 row remains.
        assertEquals(1, jdbc.queryForObject("select count(*) from inventory_statistics where type=55", Integer.class));
    }
}
