package cn.draravik;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.annotation.Resource;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The application as it runs (profile prod, settings of stubs/stand-in.yml, MariaDB, Redis and the
 * stand-ins behind it), called over MockMvc. Every test class shares this one context.
 */
@SpringBootTest(properties = "video.progress.flush-interval=500")
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    @Resource
    protected MockMvc mvc;

    @Resource
    protected JdbcTemplate jdbc;

    @Resource(name = "kryoRedisTemplate")
    protected RedisTemplate<String, Object> redis;

    /** Signs in through the SMS code and /applet/loginByPhone; answers the user JSON with its token. */
    protected JSONObject login(String phone) throws Exception {
        call(post("/applet/sendPhoneCode").param("phoneNumber", phone));
        String code = (String) redis.opsForValue().get(phone);
        return json(call(post("/applet/loginByPhone").param("phoneNumber", phone)
                .param("code", code).param("openid", "o" + phone)));
    }

    protected String token(String phone) throws Exception {
        return login(phone).getString("token");
    }

    /** A request carrying the login header. */
    protected MockHttpServletRequestBuilder auth(MockHttpServletRequestBuilder request, String token) {
        return request.header("applet-auth", token);
    }

    protected MockHttpServletRequestBuilder getAuth(String url, String token) {
        return auth(get(url), token);
    }

    protected MockHttpServletRequestBuilder postJson(String url, String token, Object body) {
        MockHttpServletRequestBuilder request = post(url).contentType("application/json")
                .content(body instanceof String ? (String) body : JSON.toJSONString(body));
        return token == null ? request : auth(request, token);
    }

    /** The body of the answer, as UTF-8 text. */
    protected String call(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Inserts a row; answers its generated id. */
    protected int ins(String sql, Object... args) {
        GeneratedKeyHolder key = new GeneratedKeyHolder();
        jdbc.update(c -> {
            PreparedStatement p = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) {
                p.setObject(i + 1, args[i]);
            }
            return p;
        }, key);
        return key.getKey().intValue();
    }

    protected JSONObject json(String body) {
        return JSON.parseObject(body);
    }
}
