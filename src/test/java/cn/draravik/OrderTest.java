/*
 * Checks the applet order endpoints for listing a user's orders by status, counting them per
 * status, showing one order, deleting and commenting. Each test first calls orders with its own id
 * prefix, which signs in two users, stores their tokens in tokA and tokB, and inserts their rows
 * straight into the database. It then calls the endpoints with one of those tokens and compares
 * the JSON or the rows left behind. Because orders sets the tokens, it must run before mine or any
 * authorised call.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J22: my orders, counts, detail, deleting and commenting. */
class OrderTest extends ApiTestBase {

    /**
     * Token of the user with five orders, set by orders and null until then; mine always sends
     * this one.
     */
    private String tokA;
    /**
     * Token of the user with one order, used to check that one user cannot reach another's orders.
     */
    private String tokB;

    /**
     * JdbcTemplate.queryForObject throws when no row matches, so the phone must already be
     * registered, as it is after token(phone) in orders.
     */
    private Integer userId(String phone) {
        return jdbc.queryForObject("SELECT id FROM mobile_app_user WHERE phone_number=?", Integer.class, phone);
    }

    /** User A ("13800020021") with five orders and user B ("13800020022") with one; each test its own prefix. */
    private void orders(String p) throws Exception {
        // The tokens are fetched before the ids are looked up, because userId only finds a user
        // that the sign-in has already created.
        tokA = token("13800020021");
        tokB = token("13800020022");
        int a = userId("13800020021"), b = userId("13800020022");
        // INSERT IGNORE lets every test and every rerun share the fixed product id 920101 without
        // a duplicate-key failure.
        jdbc.update("INSERT IGNORE INTO jk_product(id,product_name) VALUES (920101,'Prod2')");
        // as the payment code writes them: no after-sale status
        String ins = "INSERT INTO mobile_order(order_id,mobile_user_id,status,product_id,create_time) VALUES (?,?,?,920101,?)";
        // The create_time values fall from 05 to 01 across suffixes 1 to 5, which fixes the
        // newest-first order that the first test expects.
        jdbc.update(ins, p + "1", a, "unpaid", "2024-01-05");
        jdbc.update(ins, p + "2", a, "received", "2024-01-04");
        jdbc.update(ins, p + "3", a, "verified", "2024-01-03");
        // Suffix 9 is the only order of user B; the per-user filters are expected to hide it from
        // A.
        jdbc.update(ins, p + "9", b, "unpaid", "2024-01-01");
        // The after-sale rows carry no product_id, and both get a non-zero after_sale_status.
        String after = "INSERT INTO mobile_order(order_id,mobile_user_id,status,after_sale_status,create_time) VALUES (?,?,?,?,?)";
        jdbc.update(after, p + "4", a, "refunded", 2, "2024-01-02");
        // Suffix 5 is 'unpaid' but has after-sale status 1, so it shows whether the status filters
        // leave after-sale orders out.
        jdbc.update(after, p + "5", a, "unpaid", 1, "2024-01-01");
        // Only order 1 gets an item line, so only it can report a product name through
        // orderItemVOS.
        jdbc.update("INSERT INTO mobile_order_item(mobile_order_id,product_id,price) VALUES (?,920101,9.90)", p + "1");
    }

    /**
     * Fetches one page as user A and keeps the orderIds that start with this test's prefix, in the
     * server's order. Rows that other tests left for A are dropped this way.
     */
    private List<String> mine(String url, String p) throws Exception {
        return json(call(getAuth(url, tokA))).getJSONArray("records").stream()
                .map(o -> ((JSONObject) o).getString("orderId")).filter(id -> id.startsWith(p)).collect(Collectors.toList());
    }

    @Test
    void j22_personOrdersByStatusAndAfterSale() throws Exception {
        orders("O2a-");
        String u = "/applet/order/getPersonOrders?pageSize=100&orderStatus=";
        // Only suffix 1 comes back: suffix 5 is also 'unpaid' but is in after-sale, and suffix 9
        // belongs to B.
        assertEquals(List.of("O2a-1"), mine(u + "unpaid", "O2a-"));
        // The first unfiltered record is read here, and the product name reaches it through the
        // item's product_id 920101.
        JSONObject first = json(call(getAuth(u + "unpaid", tokA))).getJSONArray("records").getJSONObject(0);
        assertEquals("Prod2", first.getJSONArray("orderItemVOS").getJSONObject(0).getString("productName"));
        // A comma-separated orderStatus matches either status, and a Set ignores the order of the
        // two.
        assertEquals(Set.of("O2a-2", "O2a-3"), Set.copyOf(mine(u + "received,verified", "O2a-")));
        // after-sale: status ignored, after-sale status not 0
        assertEquals(List.of("O2a-4", "O2a-5"), mine(u + "request_refund,refunded", "O2a-"));
        // no filter: all of mine, newest first
        assertEquals(List.of("O2a-1", "O2a-2", "O2a-3", "O2a-4", "O2a-5"),
                mine("/applet/order/getPersonOrders?pageSize=100", "O2a-"));
    }

    @Test
    void j22_sortSumsAndOwnOrderDetail() throws Exception {
        // Clears every order with an O2 prefix left by the other tests, because getSortSum counts
        // all of user A's orders, not only this test's.
        jdbc.update("DELETE FROM mobile_order WHERE order_id LIKE 'O2%'");
        orders("O2b-");
        JSONObject sum = json(call(getAuth("/applet/order/getSortSum", tokA)));
        // Trace: 待付款 1 is suffix 1 (5 is in after-sale), 待评价 2 is received plus verified (2, 3),
        // and 退款 2 is the after-sale suffixes 4 and 5. A JSONObject is a Map, so the whole count
        // map is compared at once.
        assertEquals(Map.of("待付款", 1, "待发货", 0, "待收货/使用", 0, "待评价", 2, "退款", 2), sum);
        JSONObject d = json(call(getAuth("/applet/order/getSelfOneOrder?orderId=O2b-1", tokA)));
        assertEquals("Prod2", d.getString("productName"));
        assertEquals("13800020021", d.getJSONObject("mobileAppUser").getString("phoneNumber"));
        assertEquals(1, d.getJSONArray("orderItemVOS").size());
        // User B asking for A's order gets code 401 in the body.
        assertEquals(401, json(call(getAuth("/applet/order/getSelfOneOrder?orderId=O2b-1", tokB))).getIntValue("code"));
        // its product, combo or course deleted since: the detail is still shown
        jdbc.update("INSERT INTO mobile_order(order_id,mobile_user_id,status,product_id,combo_id,course_id) VALUES ('O2b-7',?,'paid',920199,920199,920199)", userId("13800020021"));
        // Order O2b-7 points at id 920199 for product, combo and course, and no row with that id
        // is inserted. It has one item with only a product and one with only a combo.
        jdbc.update("INSERT INTO mobile_order_item(mobile_order_id,product_id,combo_id) VALUES ('O2b-7',920199,NULL),('O2b-7',NULL,920199)");
        // Both items are still listed. O2b-7 is added after getSortSum, so it does not change the
        // counts above.
        assertEquals(2, json(call(getAuth("/applet/order/getSelfOneOrder?orderId=O2b-7", tokA))).getJSONArray("orderItemVOS").size());
    }

    @Test
    void j22_deleteOnlyOwnOrderAndCommentAddsPoint() throws Exception {
        orders("O2c-");
        String del = "/applet/order/deleteInvalidOrder";
        // User A cannot delete suffix 9, which is user B's order.
        assertEquals(500, json(call(auth(post(del).param("orderId", "O2c-9"), tokA))).getIntValue("code"));
        // A's own suffix 5, unpaid with after-sale status 1, is deleted.
        assertEquals(200, json(call(auth(post(del).param("orderId", "O2c-5"), tokA))).getIntValue("code"));
        // The database confirms it: B's order remains and A's is gone.
        assertEquals(List.of("O2c-9"), jdbc.queryForList(
                "SELECT order_id FROM mobile_order WHERE order_id IN ('O2c-9','O2c-5')", String.class));

        // Points are read before commenting so that the single added point can be checked.
        Integer before = jdbc.queryForObject("SELECT points FROM mobile_app_user WHERE phone_number='13800020021'", Integer.class);
        // Suffix 2 is 'received', so it may be commented on.
        assertEquals(200, json(call(postJson("/applet/order/comment", tokA, Map.of("orderId", "O2c-2", "content", "很好")))).getIntValue("code"));
        assertEquals(before + 1, jdbc.queryForObject("SELECT points FROM mobile_app_user WHERE phone_number='13800020021'", Integer.class));
        // Commenting moves the order to 'commented', which is what blocks a second comment below.
        assertEquals("commented", jdbc.queryForObject("SELECT status FROM mobile_order WHERE order_id='O2c-2'", String.class));
        assertEquals(List.of("很好"), jdbc.queryForList("SELECT content FROM order_review WHERE order_id='O2c-2'", String.class));
        // An order id that does not exist is refused with 500.
        assertEquals(500, json(call(postJson("/applet/order/comment", tokA, Map.of("orderId", "O2c-x")))).getIntValue("code"));
        // only the owner, once, and only a received or verified order
        assertEquals(403, json(call(postJson("/applet/order/comment", tokB, Map.of("orderId", "O2c-3")))).getIntValue("code"));
        // Suffix 2 is now 'commented', so a second comment is refused.
        assertEquals(500, json(call(postJson("/applet/order/comment", tokA, Map.of("orderId", "O2c-2")))).getIntValue("code"));
        // Suffix 1 is still 'unpaid', so it cannot be commented on.
        assertEquals(500, json(call(postJson("/applet/order/comment", tokA, Map.of("orderId", "O2c-1")))).getIntValue("code"));
        // None of the refused calls added a point.
        assertEquals(before + 1, jdbc.queryForObject("SELECT points FROM mobile_app_user WHERE phone_number='13800020021'", Integer.class));
        // B's refused attempt left A's verified order unchanged.
        assertEquals("verified", jdbc.queryForObject("SELECT status FROM mobile_order WHERE order_id='O2c-3'", String.class));
    }
}
