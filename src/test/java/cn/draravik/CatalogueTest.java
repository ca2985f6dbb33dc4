/*
 * Checks the read-only catalogue endpoints against rows seeded straight into the tables, using ids
 * in the 92xxxx range and device ids starting with D2-. The database is shared with the other test
 * classes, so ids keeps only values matching those patterns. This lets a list assertion check
 * filters and order over this class's rows alone. storesAndDevices uses INSERT IGNORE so that the
 * tests calling it do not collide on the fixed ids.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** J14-J21: modules, dictionary, membership cost, stores, devices, products, combos, physios. */
class CatalogueTest extends ApiTestBase {

    /**
     * The one phone number that signs in for every test here needing a token.
     */
    private static final String P1 = "13800020011";

    private void sql(String s, Object... a) {
        jdbc.update(s, a);
    }

    /** The ids (field f) of a JSON list, or of a page's records, keeping only this class's (92xxxx or "D2-*"). */
    private List<Object> ids(String body, String f) {
        // The body is either a bare JSON array or a page object whose records field holds the
        // list.
        Object o = com.alibaba.fastjson2.JSON.parse(body);
        JSONArray a = o instanceof JSONArray ? (JSONArray) o : ((JSONObject) o).getJSONArray("records");
        // String.valueOf lets one pattern test both integer ids and string device ids: six digits
        // starting with 92, or anything starting with D2-.
        return a.stream().map(r -> ((JSONObject) r).get(f))
                .filter(v -> String.valueOf(v).matches("92\\d{4}|D2-.*")).collect(Collectors.toList());
    }

    private void storesAndDevices() {
        // Two open stores and one closed (停业), all of type T2.
        sql("INSERT IGNORE INTO jk_store(id,store_name,type,status) VALUES (920001,'S2a','T2','营业'),"
                + "(920002,'S2b','T2','营业'),(920003,'S2c','T2','停业')");
        // Status '1' marks an active device, so store 920001 has one active device (D2-1) and one
        // inactive one (D2-2).
        sql("INSERT IGNORE INTO device(device_id,store_id,status) VALUES ('D2-1',920001,'1'),('D2-2',920001,'0'),"
                + "('D2-3',920002,'1')");
    }

    @Test
    void j14_modulesByUserType() throws Exception {
        // Two mp modules, for user types C and P, plus one h5 module that is never expected in the
        // answers.
        sql("INSERT INTO applet_module(id,platform,user_type) VALUES (920001,'mp','C'),(920002,'mp','P'),(920003,'h5','C')");
        String tok = token(P1);
        String url = "/applet/module/getModule";
        // With no token, or a token that is not valid, the customer (C) modules are still
        // returned.
        assertEquals(List.of(920001), ids(call(get(url)), "id"));
        assertEquals(List.of(920001), ids(call(getAuth(url, "not-a-token")), "id"));
        // a new user is a customer (C)
        assertEquals(List.of(920001), ids(call(getAuth(url, tok)), "id"));
        // Changing the user's type to P switches the answer to the P module for the same token.
        sql("UPDATE mobile_app_user SET user_type='P' WHERE phone_number=?", P1);
        assertEquals(List.of(920002), ids(call(getAuth(url, tok)), "id"));
    }

    @Test
    void j15_dictionaryByTypeAndTypes() throws Exception {
        // Status hide keeps 920002 out of the list by type.
        sql("INSERT INTO sys_dict(dict_code,dict_type,dict_value,status) VALUES (920001,'t2dict','a','display'),"
                + "(920002,'t2dict','b','hide'),(920003,'t2dict','c','display')");
        assertEquals(List.of(920001, 920003), ids(call(get("/applet/dict/getDictByType").param("type", "t2dict")), "dictCode"));
        JSONArray types = JSONArray.parse(call(getAuth("/applet/dict/getDictType", token(P1))));
        // Each type is listed once, so the three t2dict rows give a single entry.
        assertEquals(1, types.stream().filter("t2dict"::equals).count());
    }

    @Test
    void j16_membershipCostFromDictOrDefault() throws Exception {
        String tok = token(P1);
        // With no active_member row, the cost falls back to 888.00.
        sql("DELETE FROM sys_dict WHERE dict_type='active_member'");
        assertEquals("888.00", json(call(getAuth("/applet/member/getCost", tok))).getString("data"));
        sql("INSERT INTO sys_dict(dict_code,dict_type,dict_value) VALUES (920010,'active_member','199.00')");
        JSONObject r = json(call(getAuth("/applet/member/getCost", tok)));
        // The row is removed before the asserts, so it does not outlast this test even when an
        // assert fails.
        sql("DELETE FROM sys_dict WHERE dict_code=920010");
        assertEquals(200, r.getIntValue("code"));
        assertEquals("199.00", r.getString("data"));
    }

    @Test
    void j17_openStoresByTypeStoreAndScanPrice() throws Exception {
        storesAndDevices();
        // A page size of 1 still reports a total of 2: the two open T2 stores, without the closed
        // one.
        JSONObject page = json(call(postJson("/applet/getStores", null,
                Map.of("currentPage", 1, "pageSize", 1, "queryBody", Map.of("type", "T2")))));
        assertEquals(2, page.getIntValue("total"));
        assertEquals(List.of(920001, 920002), ids(call(postJson("/applet/getStores", null,
                Map.of("currentPage", 1, "pageSize", 10, "queryBody", Map.of("type", "T2")))), "id"));
        // no body filter: open stores of any type, never a closed one
        JSONObject all = json(call(postJson("/applet/getStores", null, Map.of("currentPage", 1, "pageSize", 500))));
        assertTrue(all.getJSONArray("records").stream().allMatch(s -> "营业".equals(((JSONObject) s).getString("status"))));
        // Lookup by id returns a store even when it is closed.
        assertEquals("S2c", json(call(get("/applet/getStoreById").param("storeId", "920003"))).getString("storeName"));
        sql("REPLACE INTO sys_dict(dict_code,dict_type,dict_value) VALUES (26,'scan_pay','19.90')");
        assertEquals("19.90", json(call(getAuth("/applet/getScanPayPrice?storeId=920001", token(P1)))).getString("data"));
    }

    @Test
    void j18_activeDevicesOfStore() throws Exception {
        storesAndDevices();
        assertEquals(List.of("D2-1"), ids(call(getAuth("/applet/device/list?storeId=920001", token(P1))), "deviceId"));
    }

    @Test
    void j19_productsFiltersSortingPagingAndDetail() throws Exception {
        // 920003 is off the shelf (下架) and 920004 has zero stock. Lists therefore hold only 920001
        // (price 30, sales 1) and 920002 (price 10, sales 9).
        sql("INSERT INTO jk_product(id,product_name,product_type,product_status,product_stock,product_price,sales,exquisite)"
                + " VALUES (920001,'甲2x','PT2','上架',5,30,1,'false'),(920002,'乙2x','PT2','上架',5,10,9,null),"
                + "(920003,'丙2x','PT2','下架',5,20,5,'true'),(920004,'丁2x','PT2','上架',0,20,5,null)");
        sql("INSERT INTO product_carousel(id,product_id,type) VALUES (920001,920001,'outer'),(920002,920001,'inner')");
        String l = "/applet/product/list?dictValue=PT2";
        // Descending price puts 30 before 10, and descending sales puts 9 before 1.
        assertEquals(List.of(920001, 920002), ids(call(get(l + "&priceSort=desc")), "id"));
        assertEquals(List.of(920002, 920001), ids(call(get(l + "&priceSort=asc")), "id"));
        assertEquals(List.of(920002, 920001), ids(call(get(l + "&saleSort=desc")), "id"));
        assertEquals(List.of(920001), ids(call(get(l + "&product=甲2")), "id"));
        // With ascending price, page 2 of size 1 holds the dearer 920001. ids accepts the
        // re-serialized page because it reads records.
        JSONObject p = json(call(get(l + "&pageSize=1&currentPage=2&priceSort=asc")));
        assertEquals(2, p.getIntValue("total"));
        assertEquals(List.of(920001), ids(p.toJSONString(), "id"));
        // exquisite: flag only, whatever status or stock
        assertEquals(List.of(920003), ids(call(get("/applet/product/getExquisite?pageSize=500")), "id"));
        // The carousel list yields only 920001, while the product detail lists both 920001 and
        // 920002.
        assertEquals(List.of(920001), ids(call(get("/applet/product/carousel")), "id"));
        JSONObject one = json(call(get("/applet/product/byId?productId=920001")));
        assertEquals("甲2x", one.getString("productName"));
        assertEquals(List.of(920001, 920002), ids(one.getJSONArray("productCarousels").toJSONString(), "id"));
        // An unknown product id answers an object with no productName rather than an error.
        assertNull(json(call(get("/applet/product/byId?productId=929999"))).get("productName"));
    }

    @Test
    void j20_combosByDeviceChannelAndStore() throws Exception {
        storesAndDevices();
        // Two combos with no channel (one on D2-1, one on no device) and two for CH2 (one on D2-1,
        // one on no device). One more sits on the other store's D2-3, and one belongs to channel
        // CH9.
        sql("INSERT INTO combo(id,channel_id,device_id,combo_price,combo_name) VALUES (920001,null,'D2-1',30,'C2甲'),"
                + "(920002,null,null,10,'C2乙'),(920003,'CH2','D2-1',20,'C2丙'),(920004,'CH2',null,5,'C2丁'),"
                + "(920005,null,'D2-3',1,'C2戊'),(920006,'CH9','D2-1',2,'C2己')");
        String tok = token(P1);
        String l = "/applet/combo/listByDevice?deviceId=D2-1&pageSize=500";
        // Without a channel header, D2-1 sees its own combo and the device-less one, cheapest
        // first: 10 then 30.
        assertEquals(List.of(920002, 920001), ids(call(getAuth(l, tok)), "id"));
        // With channel CH2 its two combos join in, still by ascending price (5, 10, 20, 30), while
        // the CH9 combo stays out.
        assertEquals(List.of(920004, 920002, 920003, 920001), ids(call(getAuth(l, tok).header("channelID", "CH2")), "id"));
        String g = "/applet/combo/getCombos?pageSize=500&storeId=";
        // By store, the list holds the store's device combos and the device-less ones. Order is
        // not asserted, hence the sets.
        assertEquals(Set.of(920001, 920002), Set.copyOf(ids(call(get(g + 920001)), "id")));
        assertEquals(Set.of(920001, 920002, 920003, 920004),
                Set.copyOf(ids(call(get(g + 920001).header("channelId", "CH2")), "id")));
        assertEquals(List.of(920001), ids(call(get(g + "920001&comboName=C2甲")), "id"));
        // Store 920003 has no devices and gets an empty page, so device-less combos alone do not
        // fill a store's list.
        assertEquals(0, json(call(get(g + 920003))).getJSONArray("records").size());
    }

    @Test
    void j21_auditedActivePhysiosOfStore() throws Exception {
        // Only a physio with audit 1, status 启用 and store 920001 qualifies.
        sql("INSERT INTO jk_physio(id,store_id,physio_name,audit,status) VALUES (920001,920001,'P2a',1,'启用'),"
                + "(920002,920001,'P2b',0,'启用'),(920003,920001,'P2c',1,'停用'),(920004,920002,'P2d',1,'启用')");
        assertEquals(List.of(920001), ids(call(getAuth("/applet/getPhysios?storeId=920001", token(P1))), "id"));
    }
}
