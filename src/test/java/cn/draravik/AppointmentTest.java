/*
 * Runs the booking, visit-card and golf flows end to end as signed-in users. Stores, physios, time
 * slots, daily schedules and cards are seeded with ins. slot inserts one daily_schedules row and
 * answers its id, uid looks up a user id by phone, and book posts a booking and answers its
 * message. Each test checks both the answers and the rows written, including a second user whose
 * token must not read or change the first user's data.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J49 appointments, J50 medical visit cards, J51 golf screening. */
class AppointmentTest extends ApiTestBase {

    /**
     * Every slot starts with status available even when booked equals max, as ds2 below does.
     * Open-slot queries and booking are therefore expected to compare booked_count with
     * max_bookings rather than trust the status.
     */
    private int slot(int physio, LocalDate d, String code, int max, int booked) {
        return ins("insert into daily_schedules(max_bookings,booked_count,status,schedule_date,time_slot_code,physio_id) values(?,?,'available',?,?,?)",
                max, booked, d, code, physio);
    }

    private int uid(String phone) {
        return jdbc.queryForObject("select id from mobile_app_user where phone_number=?", Integer.class, phone);
    }

    /**
     * Only the schedule and the visit card vary; the time slot code H5A, pay amount 50 and remark
     * are fixed. The message is either success or a refusal text.
     */
    private String book(String t, int schedule, int card) throws Exception {
        return json(call(postJson("/applet/appointment/appointment", t,
                Map.of("dailyScheduleId", schedule, "medicalVisitId", card, "timeSlotCode", "H5A", "payAmount", 50, "remark", "早到")))).getString("message");
    }

    @Test
    void j49_appointmentFullSlotRefusedFirstStoreBound() throws Exception {
        String phone = "13800050101", t = token(phone);
        int u = uid(phone);
        String st = "insert into jk_store(store_name,address) values(?,?)", ph = "insert into jk_physio(store_id,physio_name) values(?,?)";
        int s1 = ins(st, "五号店", "一路1号"), s2 = ins(st, "五号二店", "二路2号"), p1 = ins(ph, s1, "技师甲"), p2 = ins(ph, s2, "技师乙");
        ins("insert into time_slots(slot_code,start_time) values('H5A','09:00:00')");
        // Thirty days ahead keeps every seeded slot in the future.
        LocalDate d = LocalDate.now().plusDays(30);
        // ds1 has one place left (max 2, booked 1), ds2 is already full (1 of 1), and ds3 belongs
        // to the second store's physio on the next day.
        int ds1 = slot(p1, d, "H5A", 2, 1), ds2 = slot(p1, d, "H5A", 1, 1), ds3 = slot(p2, d.plusDays(1), "H5A", 5, 0);
        int card = ins("insert into mobile_user_medical_visit_info(mobile_user_id,name,phone_number,its_default) values(?,'就诊人甲','13800050109',1)", u);

        // open slots only: ds2 is booked out
        JSONArray open = JSONArray.parse(call(postJson("/applet/appointment/getPhysioAppointment", t, Map.of("physioId", p1, "dateTime", d.toString()))));
        assertEquals(1, open.size());
        assertEquals(ds1, open.getJSONObject(0).getIntValue("dailyScheduleId"));
        // Availability for store s1 sums free places: ds1 gives 2 − 1 = 1 and ds2 gives 0, so the
        // total is 1 and the day shows 有号.
        JSONObject day = JSONArray.parse(call(getAuth("/applet/appointment/getAvailableSituation?storeId=" + s1, t))).getJSONObject(0);
        assertEquals("有号", day.getString("hasAvailable"));
        assertEquals(1, day.getIntValue("totalAvailableCount"));
        // The physio list may hold rows from other tests, so the row for p1 is picked out by id.
        JSONObject act = JSONArray.parse(call(postJson("/applet/appointment/getAllPhysioActive", t, Map.of("scheduleDate", d.toString(), "storeId", s1))))
                .stream().map(o -> (JSONObject) o).filter(o -> o.getIntValue("physioId") == p1).findFirst().get();
        assertEquals("技师甲", act.getString("physioName"));
        assertEquals(1, act.getIntValue("availableSlotsCount"));
        assertEquals("storeId cannot null", json(call(postJson("/applet/appointment/getAllPhysioActive", t, Map.of("scheduleDate", d.toString())))).getString("message"));

        // Taking the last place of ds1 raises booked_count from 1 to 2, which equals max_bookings
        // and turns the status to full. The appointment copies the card's name, the physio and the
        // slot date, and the user's first store and physio are filled in.
        assertEquals("success", book(t, ds1, card));
        Map<String, Object> a = jdbc.queryForMap("select * from mobile_appointments where mobile_user_id=?", u);
        assertEquals("就诊人甲", a.get("patient_name"));
        assertEquals(p1, a.get("physio_id"));
        assertEquals(java.sql.Date.valueOf(d), a.get("visit_date"));
        assertEquals("confirmed", a.get("status"));
        Map<String, Object> s = jdbc.queryForMap("select * from daily_schedules where id=?", ds1);
        assertEquals(2, s.get("booked_count"));
        assertEquals("full", s.get("status"));
        Map<String, Object> user = jdbc.queryForMap("select * from mobile_app_user where id=?", u);
        assertEquals(s1, user.get("first_store_id"));
        assertEquals(p1, user.get("first_physio_id"));

        // full slots and unknown slots are refused; nothing is written
        assertEquals("该时间段已满号，请预约其他时间", book(t, ds1, card));
        assertEquals("该时间段已满号，请预约其他时间", book(t, ds2, card));
        // A schedule id that does not exist gets a generic refusal, different from the full-slot
        // message.
        assertEquals("无法预约，请稍后重试", book(t, -5, card));
        assertEquals(1, jdbc.queryForObject("select count(*) from mobile_appointments where mobile_user_id=?", Integer.class, u));

        // a later booking elsewhere keeps the first store and physio
        assertEquals("success", book(t, ds3, card));
        // After a booking at the second store, first_store_id and first_physio_id still hold s1
        // and p1, so they are only set while empty.
        user = jdbc.queryForMap("select * from mobile_app_user where id=?", u);
        assertEquals(s1, user.get("first_store_id"));
        assertEquals(p1, user.get("first_physio_id"));

        // Both bookings are listed, each joined with its store name, address, physio name and time
        // slot.
        JSONObject page = json(call(getAuth("/applet/appointment/getAppointments", t)));
        assertEquals(2, page.getIntValue("total"));
        JSONArray recs = page.getJSONArray("records");
        assertTrue(recs.stream().anyMatch(r -> "五号店".equals(((JSONObject) r).getString("storeName"))
                && "技师甲".equals(((JSONObject) r).getString("physioName")) && "一路1号".equals(((JSONObject) r).getString("storeAddress"))));
        assertEquals("H5A", recs.getJSONObject(0).getJSONObject("timeSlots").getString("slotCode"));

        // the last place of a slot, booked by several requests at once, goes to one of them
        int ds4 = slot(p1, d.plusDays(2), "H5A", 1, 0);
        // Eight concurrent requests compete for one place. invokeAll blocks until all eight
        // finish, then exactly one appointment and a booked_count of 1 are expected, with no
        // overshoot.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        pool.invokeAll(Collections.nCopies(8, () -> book(t, ds4, card)));
        pool.shutdown();
        assertEquals(1, jdbc.queryForObject("select count(*) from mobile_appointments where daily_schedule_id=?", Integer.class, ds4));
        assertEquals(1, jdbc.queryForObject("select booked_count from daily_schedules where id=?", Integer.class, ds4));
    }

    @Test
    void j50_visitCardsAtMostThreeOneDefault() throws Exception {
        String t = token("13800050102"), other = token("13800050103");
        int u = uid("13800050102");
        // Three cards are accepted; the fourth add is refused with 最多只能添加3张就诊卡.
        for (int i = 1; i <= 3; i++)
            assertEquals("success", json(call(postJson("/applet/appointment/addOrUpdateMedicalVisitInfo", t, Map.of("name", "卡" + i, "itsDefault", 0)))).getString("message"));
        assertEquals("最多只能添加3张就诊卡", json(call(postJson("/applet/appointment/addOrUpdateMedicalVisitInfo", t, Map.of("name", "卡4")))).getString("message"));
        List<Integer> ids = jdbc.queryForList("select id from mobile_user_medical_visit_info where mobile_user_id=? order by id", Integer.class, u);
        assertEquals(3, ids.size());
        // no default card: the latest one
        assertEquals("卡3", json(call(getAuth("/applet/appointment/getDefaultVisitInfo", t))).getJSONObject("data").getString("name"));

        // Card 3 is made default directly in the database. Editing card 1 with itsDefault 1 must
        // then move the default, leaving exactly one default card for the user.
        jdbc.update("update mobile_user_medical_visit_info set its_default=1 where id=?", ids.get(2));
        call(postJson("/applet/appointment/addOrUpdateMedicalVisitInfo", t, Map.of("id", ids.get(0), "name", "卡一", "itsDefault", 1)));
        JSONObject def = json(call(getAuth("/applet/appointment/getDefaultVisitInfo", t))).getJSONObject("data");
        assertEquals(ids.get(0), def.getInteger("id"));
        assertEquals("卡一", def.getString("name"));
        assertEquals(1, jdbc.queryForObject("select count(*) from mobile_user_medical_visit_info where mobile_user_id=? and its_default=1", Integer.class, u));
        // an edit without the default flag keeps the default where it is
        call(postJson("/applet/appointment/addOrUpdateMedicalVisitInfo", t, Map.of("id", ids.get(2), "name", "卡三")));
        assertEquals("卡三", jdbc.queryForObject("select name from mobile_user_medical_visit_info where id=?", String.class, ids.get(2)));

        // another user can neither change nor delete these cards
        call(postJson("/applet/appointment/addOrUpdateMedicalVisitInfo", other, Map.of("id", ids.get(1), "name", "改", "itsDefault", 0)));
        // Both the other user's update and delete must leave card 2 untouched, with its name still
        // 卡2.
        call(auth(delete("/applet/appointment/deleteVisitInfo").param("id", "" + ids.get(1)), other));
        assertEquals("卡2", jdbc.queryForObject("select name from mobile_user_medical_visit_info where id=?", String.class, ids.get(1)));
        // Only the owner's delete removes the card, leaving two.
        call(auth(delete("/applet/appointment/deleteVisitInfo").param("id", "" + ids.get(1)), t));
        JSONArray list = json(call(getAuth("/applet/appointment/getVisitInfo", t))).getJSONArray("data");
        assertEquals(2, list.size());
        assertTrue(list.stream().noneMatch(c -> ids.get(1).equals(((JSONObject) c).getInteger("id"))));
        // a new default card takes the default over
        call(postJson("/applet/appointment/addOrUpdateMedicalVisitInfo", t, Map.of("name", "卡5", "itsDefault", 1)));
        assertEquals("卡5", json(call(getAuth("/applet/appointment/getDefaultVisitInfo", t))).getJSONObject("data").getString("name"));
    }

    @Test
    void j51_golfJudgeReportEvaluation() throws Exception {
        String phone = "13800050104", t = token(phone);
        // the stand-in answers the first choice the prompt offers (是 / 相干) unless the answer carries a 【…】 choice
        for (String[] c : new String[][]{{"", "肩膀疼", "200"}, {"", "【不是】", "300"}, {"2", "有点紧", "200"}, {"4", "【不相干】", "300"}})
            assertEquals(c[2], json(call(postJson("/applet/golf/judgeOne", null, Map.of("question", c[0], "answer", c[1])))).getString("code"));

        // saveCustInfo needs no login and answers the new golf_cust_info id in data.
        int id = json(call(postJson("/applet/golf/saveCustInfo", null, Map.of("custName", "高五", "gender", 1, "age", 40,
                "golfingAge", 10, "weekFrequency", 3, "phoneNumber", phone)))).getIntValue("data");
        assertEquals("高五", jdbc.queryForObject("select cust_name from golf_cust_info where id=?", String.class, id));
        // The id goes as a parameter and the four answers as a JSON body. The report strings
        // together the saved customer fields and the first answer without separators, showing
        // gender 1 as 男.
        JSONObject vo = json(call(auth(post("/applet/golf/getReport").param("id", "" + id).contentType("application/json").content(
                "{\"answer1\":\"右肩抬起来时有明显的刺痛感\",\"answer2\":\"挥杆后腰部酸胀持续两三天\",\"answer3\":\"手肘外侧按压疼\",\"answer4\":\"没有\"}"), t))).getJSONObject("data");
        assertTrue(vo.getString("report").startsWith("就诊人：高五性别：男年龄：40高尔夫球龄：10每周打球次数：3患者陈述：右肩"));
        assertEquals(phone, vo.getString("phoneNumber"));
        // Polls up to 50 times at 100 ms, about five seconds, because the pain numbers are
        // expected to appear after the report has answered.
        String pain = null;
        for (int i = 0; i < 50 && pain == null; i++) {
            Thread.sleep(100);
            pain = jdbc.queryForObject("select pain_number from mobile_app_user where phone_number=?", String.class, phone);
        }
        // Expects two area numbers from 1 to 13, comma-joined; the pattern rejects 0 and anything
        // from 14 up.
        assertTrue(pain != null && pain.matches("(1[0-3]|[1-9]),(1[0-3]|[1-9])"), pain);

        // A confirmed appointment owned by the same user, to be rated.
        int appt = ins("insert into mobile_appointments(mobile_user_id,status) values(?,'confirmed')", uid(phone));
        call(postJson("/applet/golf/evaluation", t, Map.of("id", appt, "treatRating", 5, "evaluation", "很好")));
        // another user can neither read this report nor rate this appointment
        String other = token("13800050103");
        // The other user gets 无权访问 for both calls, and the row keeps the owner's status commented
        // and rating 5.
        assertEquals("无权访问", json(call(auth(post("/applet/golf/getReport").param("id", "" + id).contentType("application/json").content("{}"), other))).getString("message"));
        assertEquals("无权访问", json(call(postJson("/applet/golf/evaluation", other, Map.of("id", appt, "treatRating", 1, "evaluation", "差")))).getString("message"));
        Map<String, Object> a = jdbc.queryForMap("select * from mobile_appointments where id=?", appt);
        assertEquals("commented", a.get("status"));
        assertEquals(5, a.get("treat_rating"));
    }
}
