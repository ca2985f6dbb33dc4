/*
 * Integration tests for placing HuiFu payment orders with a profit split, for HuiFu's payment
 * notice, and for the merchant set-up calls. The split sent to HuiFu is not in the response, so
 * the tests capture console output and split() parses acct_infos from the last logged
 * acct_split_bunch. callback() builds a form notice signed with VendorPayTest.hfSign, and the
 * tests then read mobile_order to check the status chosen from the combo, the delivery way and the
 * address. store() seeds jk_store rows whose HuiFu id and sharing percentage drive the split.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J25 HuiFu order with split and its callback, J26 HuiFu merchant set-up. */
@ExtendWith(OutputCaptureExtension.class)
class HuiFuPayTest extends ApiTestBase {

    @Test
    void j25_singleStoreOrderSplitThenCallback(CapturedOutput out) throws Exception {
        // Store 3001 gets 30 percent of what its items bring in.
        store(3001, "HF30001", "30.00");
        JSONObject user = login("13800030021");
        int id = user.getIntValue("id");
        // One combo item at the full price of 50; delivery is sent as 配送 but is expected to become
        // self-pickup once paid.
        JSONObject r = json(call(postJson("/applet/huifuPay/placeOrder", user.getString("token"), Map.of("mobileUserId", id,
                "description", "combo", "totalPrice", 50, "openid", "o3", "deliveryWay", "配送",
                "orderItemVOS", List.of(Map.of("storeId", 3001, "comboId", 3002, "price", 50))))));
        // A prepayId starting with wx and a paySign mean the answer carries the WeChat payment
        // parameters.
        assertTrue(r.getString("prepayId").startsWith("wx"));
        assertNotNull(r.getString("paySign"));
        JSONArray split = split(out);   // store gets its percentage, the main merchant the rest
        assertEquals(2, split.size());
        assertEquals("HF30001", split.getJSONObject(0).getString("huifu_id"));
        // compareTo ignores scale, so 30 matches 30.00 or 30.
        assertEquals(0, new BigDecimal("30").compareTo(split.getJSONObject(0).getBigDecimal("percentage_div")));
        assertEquals(0, new BigDecimal("70").compareTo(split.getJSONObject(1).getBigDecimal("percentage_div")));
        Map<String, Object> o = jdbc.queryForMap("select * from mobile_order where mobile_user_id=?", id);
        assertEquals("unpaid", o.get("status"));
        assertEquals(3001, o.get("store_id"));
        assertEquals(3002, o.get("combo_id"));
        // The trade number is expected to be 30 characters long.
        assertEquals(30, o.get("out_trade_no").toString().length());
        assertNotNull(o.get("hf_seq_id"));
        assertEquals(1, jdbc.queryForObject("select count(*) from mobile_order_item where mobile_order_id=? and combo_id=3002",
                Integer.class, o.get("order_id")));
        // HuiFu's notice: a combo order becomes self-pickup, unverified
        assertEquals("success", callback((String) o.get("out_trade_no"), "S"));
        o = jdbc.queryForMap("select * from mobile_order where mobile_user_id=?", id);
        assertEquals("unverified", o.get("status"));
        // The delivery way is rewritten from 配送 to 自提 by the notice.
        assertEquals("自提", o.get("delivery_way"));
        assertNotNull(o.get("pay_time"));
    }

    @Test
    void rule_severalStoresSplitByItemShare(CapturedOutput out) throws Exception {
        // Two stores with different percentages, so each item's share is weighted by its own
        // store's percentage.
        store(3003, "HF30003", "30.00");
        store(3004, "HF30004", "50.00");
        JSONObject user = login("13800030022");
        String token = user.getString("token");
        int id = user.getIntValue("id");
        // A total of 100 split as 60 at store 3003 and 40 at store 3004.
        call(postJson("/applet/huifuPay/placeOrder", token, Map.of("mobileUserId", id, "description", "goods", "totalPrice", 100,
                "openid", "o3", "deliveryWay", "配送", "orderItemVOS", List.of(Map.of("storeId", 3003, "productId", 1, "price", 60),
                        Map.of("storeId", 3004, "productId", 2, "price", 40)))));
        JSONArray split = split(out);   // 60/100*30 = 18, 40/100*50 = 20, main merchant 62
        assertEquals(3, split.size());
        assertEquals(18.0, split.getJSONObject(0).getDoubleValue("percentage_div"), 1e-9);
        assertEquals(20.0, split.getJSONObject(1).getDoubleValue("percentage_div"), 1e-9);
        assertEquals(62.0, split.getJSONObject(2).getDoubleValue("percentage_div"), 1e-9);
        // one order per store, same trade number, items attached to their store's order
        List<Map<String, Object>> orders = jdbc.queryForList("select o.*, (select count(*) from mobile_order_item i where "
                + "i.mobile_order_id=o.order_id and i.store_id=o.store_id) items from mobile_order o where o.out_trade_no="
                + "(select out_trade_no from mobile_order where store_id=3003) order by o.store_id");
        // Sorted by store_id, so store 3003's order of 60 comes first.
        assertEquals(2, orders.size());
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) orders.get(0).get("total_price")));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) orders.get(1).get("total_price")));
        assertEquals(1L, ((Number) orders.get(0).get("items")).longValue());
        assertEquals(1L, ((Number) orders.get(1).get("items")).longValue());
        assertEquals(id, orders.get(1).get("mobile_user_id"));
        // One notice for the shared trade number pays both orders; goods sent by delivery become
        // not_shipped.
        assertEquals("success", callback((String) orders.get(0).get("out_trade_no"), "S"));
        assertEquals(List.of("not_shipped", "not_shipped"), jdbc.queryForList("select status from mobile_order where out_trade_no=?",
                String.class, orders.get(0).get("out_trade_no")));
        // refusals: unknown store among several, store without HuiFu id; an unknown single store is not split
        store(3005, "", "10.00");
        // The mixed order is refused with the id of the store that does not exist.
        assertEquals("门店不存在，门店ID:9999", json(call(postJson("/applet/huifuPay/placeOrder", token, Map.of("totalPrice", 10,
                "orderItemVOS", List.of(Map.of("storeId", 3003, "price", 5), Map.of("storeId", 9999, "price", 5)))))).getString("message"));
        assertEquals("门店：S3005的汇付id或分账比为空", json(call(postJson("/applet/huifuPay/placeOrder", token, Map.of("totalPrice", 10,
                "orderItemVOS", List.of(Map.of("storeId", 3005, "price", 10)))))).getString("message"));
        // A single unknown store: the order is still stored, but no split is sent.
        call(postJson("/applet/huifuPay/placeOrder", token, Map.of("mobileUserId", id, "totalPrice", 10, "deliveryWay", "自提",
                "orderItemVOS", List.of(Map.of("storeId", 9998, "price", 10)))));
        String all = out.getAll();
        // Only the log after the last 下单请求参数 is checked, so the assertion needs that marker to be
        // logged for each order request.
        assertFalse(all.substring(all.lastIndexOf("下单请求参数")).contains("acct_split_bunch"));
        assertEquals(1, jdbc.queryForObject("select count(*) from mobile_order where store_id=9998 and mobile_user_id=?", Integer.class, id));
        // shares that do not divide evenly: two decimals, the main merchant's making up 100
        call(postJson("/applet/huifuPay/placeOrder", token, Map.of("mobileUserId", id, "totalPrice", 30, "openid", "o3", "deliveryWay", "配送",
                "orderItemVOS", List.of(Map.of("storeId", 3003, "price", 10), Map.of("storeId", 3004, "price", 20)))));
        split = split(out);
        // 10/30×30 = 10.00 and 20/30×50 = 33.333…, rounded to 33.33; the main merchant gets
        // 100−10−33.33 = 56.67. Reading them as strings fixes the two decimals.
        assertEquals(List.of("10.00", "33.33", "56.67"), split.stream().map(o -> ((JSONObject) o).getString("percentage_div")).toList());
    }

    @Test
    void rule_callbackStatusByComboAndDelivery() throws Exception {
        // Each row holds the order id, delivery_way, receiving_address and the status expected
        // after a successful notice: pickup gives unverified, delivery gives not_shipped, an empty
        // way with an address gives not_shipped, and neither gives paid.
        String[][] rows = {{"H3011", "自提", null, "unverified"}, {"H3012", "配送", null, "not_shipped"},
                {"H3013", "", "Some road 1", "not_shipped"}, {"H3014", "", null, "paid"}};
        for (String[] r : rows) {
            // Each order is inserted as unpaid with trade number T+id, which is what the notice
            // sends.
            jdbc.update("insert into mobile_order(order_id,out_trade_no,status,delivery_way,receiving_address) values(?,?,'unpaid',?,?)",
                    r[0], "T" + r[0], r[1], r[2]);
            assertEquals("success", callback("T" + r[0], "S"));
            assertEquals(r[3], jdbc.queryForObject("select status from mobile_order where order_id=?", String.class, r[0]));
        }
        jdbc.update("insert into mobile_order(order_id,out_trade_no,status,delivery_way) values('H3015','TH3015','unpaid','自提')");
        // trans_stat F is answered with fail.
        assertEquals("fail", callback("TH3015", "F"));
        assertEquals("fail", call(post("/applet/huifuPay/callback").contentType("application/x-www-form-urlencoded").param("sign", "c2lnbg==")
                .param("resp_data", JSONObject.of("req_seq_id", "TH3015", "trans_stat", "S").toString())));   // not HuiFu's sign
        // After both refusals the order is still unpaid.
        assertEquals("unpaid", jdbc.queryForObject("select status from mobile_order where order_id='H3015'", String.class));
        // A trade number with no order is answered with fail.
        assertEquals("fail", callback("TH3999", "S"));
        jdbc.update("update mobile_order set status='shipped' where order_id='H3012'");   // the notice again, after shipping
        // The repeated notice still answers success but must not move a shipped order back.
        assertEquals("success", callback("TH3012", "S"));
        assertEquals("shipped", jdbc.queryForObject("select status from mobile_order where order_id='H3012'", String.class));
    }

    @Test
    void j26_merchantSetUp() throws Exception {
        String token = token("13800030023");
        // configureApplet answers with the plain string success.
        assertEquals("success", call(auth(post("/applet/huifuPay/configureApplet"), token)));
        JSONObject r = json(call(auth(post("/applet/huifuPay/realNameCheck"), token)));
        assertEquals(200, r.getIntValue("code"));
        JSONObject d = r.getJSONObject("data").getJSONObject("data");   // HuiFu's answer to the signed request
        // A resp_code of eight zeros means HuiFu accepted the request.
        assertEquals("00000000", d.getString("resp_code"));
        assertEquals("张三", d.getString("name"));
        // A three-byte image uploaded with fileType F02; the answer's data is HuiFu's reply.
        d = json(call(auth(multipart("/applet/huifuPay/uploadHfData").file(new MockMultipartFile("file", "id.jpg",
                "image/jpeg", new byte[]{1, 2, 3})).param("fileType", "F02"), token))).getJSONObject("data");
        assertEquals("00000000", d.getString("resp_code"));
        // The file_id must have the UUID layout of 8-4-4-4-12 lowercase hex digits.
        assertTrue(d.getString("file_id").matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // The set-up callback accepts an empty JSON body and answers success.
        assertEquals("success", call(post("/applet/huifuPay/configureAppletCallback").contentType("application/json").content("{}")));
    }

    /**
     * The store name S+id is what the refusal message shows; status is always '1'.
     */
    private void store(int id, String huifuId, String percentage) {
        jdbc.update("insert into jk_store(id,store_name,status,huifu_id,profit_sharing_percentage) values(?,?,'1',?,?)",
                id, "S" + id, huifuId, new BigDecimal(percentage));
    }

    /** acct_infos of the last HuiFu order request, read from its log line. */
    private JSONArray split(CapturedOutput out) {
        String all = out.getAll();
        // The +20 skips the 20 characters of the marker "acct_split_bunch":" itself; lastIndexOf
        // picks the most recent order.
        String s = all.substring(all.lastIndexOf("\"acct_split_bunch\":\"") + 20);
        // The split is a JSON string inside the logged JSON, so it ends at the next "," and its
        // escaped quotes are restored before parsing.
        return JSON.parseObject(s.substring(0, s.indexOf("\",\"")).replace("\\\"", "\"")).getJSONArray("acct_infos");
    }

    /** HuiFu's payment notice: a form post, resp_data holding the JSON. */
    private String callback(String reqSeqId, String transStat) throws Exception {
        // hf_seq_id is fixed, and resp_data is signed exactly as it is posted, so the string must
        // not change between signing and sending.
        String respData = JSONObject.of("req_seq_id", reqSeqId, "trans_stat", transStat, "hf_seq_id", "00290TOP1").toString();
        return call(post("/applet/huifuPay/callback").contentType("application/x-www-form-urlencoded")
                .param("resp_code", "00000000").param("resp_desc", "成功").param("sign", VendorPayTest.hfSign(respData))
                .param("resp_data", respData));
    }
}
