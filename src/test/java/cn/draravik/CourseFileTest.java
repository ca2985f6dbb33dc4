/*
 * Integration tests for the applet course listing, the image upload and the flush of video
 * progress from Redis into the database. Each test seeds rows through jdbc or hashes through
 * redis, calls endpoints with a token for one phone number, and then checks the JSON answer and
 * the stored state. The progress test depends on a background job that drains hashes named
 * video:progress:batch:<user>:<chapter> into mobile_user_video_progress. For that reason
 * progressRow polls both Redis and the table rather than reading once.
 */
package cn.draravik;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** J57 courses, J58 file upload, J59 video progress flush. */
class CourseFileTest extends ApiTestBase {

    /**
     * The endpoint tests take their token from this one number; j59 writes Redis directly and
     * needs no token.
     */
    private static final String PHONE = "13800020031";

    /**
     * Sends a single multipart part named file, always typed image/png whatever the name says, so
     * the refusal test varies only the file name.
     */
    private JSONObject upload(String tok, String name, byte[] data) throws Exception {
        return json(call(auth(multipart("/applet/file/uploadFile")
                .file(new MockMultipartFile("file", name, "image/png", data)), tok)));
    }

    /** The progress row of user 920777 and the chapter, waiting up to 5 s for the scheduler to write it. */
    private Map<String, Object> progressRow(int chapter, int lastPosition) throws Exception {
        // Only user 920777 is read, the same id that j59 builds into its hash keys.
        String q = "SELECT * FROM mobile_user_video_progress WHERE mobile_user_id=920777 AND chapter_id=?";
        // 50 rounds of 100 ms make the 5 s limit.
        for (int i = 0; i < 50; i++) {
            // keys first: once both are gone the flush has written the row
            if (!redis.hasKey("video:progress:batch:920777:" + chapter)
                    && !redis.hasKey("video:progress:batch:920777:" + chapter + ":flushing")) {
                var rows = jdbc.queryForList(q, chapter);
                // The row must carry the expected last_position and not merely exist, so an older
                // row does not pass for a fresh flush; the comparison uses Integer equality, so
                // the column value must come back as an Integer.
                if (!rows.isEmpty() && Integer.valueOf(lastPosition).equals(rows.get(0).get("last_position"))) {
                    return rows.get(0);
                }
            }
            Thread.sleep(100);
        }
        // On timeout the current row, or null, is returned, so the caller's assertions show what
        // was actually stored.
        return jdbc.queryForList(q, chapter).stream().findFirst().orElse(null);
    }

    @Test
    void j57_coursesChaptersAndDuration() throws Exception {
        String tok = token(PHONE);
        // Two titles contain 课2 and one does not, so the filter should report total 2 even though
        // pageSize is 1.
        jdbc.update("INSERT INTO course(id,title,price) VALUES (920001,'课2甲',10),(920002,'课2乙',20),(920003,'别的',5)");
        jdbc.update("INSERT INTO chapter(chapter_id,course_id,video_duration) VALUES (920001,920001,0),(920002,920001,0),(920005,920002,0)");
        JSONObject page = json(call(getAuth("/applet/course/coursePage?pageSize=1&title=课2", tok)));
        assertEquals(2, page.getIntValue("total"));
        // With pageSize 1 only one record comes back, and the test expects 课2甲 to be first.
        JSONObject c = page.getJSONArray("records").getJSONObject(0);
        assertEquals("课2甲", c.getString("title"));
        assertEquals(1, c.getIntValue("unlock"));

        // pageSize=1 is sent, yet the test expects size 50 and both chapters of course 920001 in
        // one page.
        JSONObject ch = json(call(getAuth("/applet/course/chapters?courseId=920001&pageSize=1", tok)));
        assertEquals(50, ch.getIntValue("size"));
        JSONArray rec = ch.getJSONArray("records");
        assertEquals(2, rec.size());
        assertTrue(rec.stream().allMatch(o -> ((JSONObject) o).getIntValue("progress") == 80));

        // The reported totalDuration should land in the chapter's video_duration, replacing the
        // seeded 0 with 600.
        assertEquals(200, json(call(auth(post("/applet/course/reportTotalDuration")
                .param("totalDuration", "600").param("chapterId", "920002"), tok))).getIntValue("code"));
        assertEquals(600, jdbc.queryForObject("SELECT video_duration FROM chapter WHERE chapter_id=920002", Integer.class));
    }

    @Test
    void j58_uploadImageIntoMinioAndRecordIt() throws Exception {
        String tok = token(PHONE);
        // Seven arbitrary bytes; the only check on them is that exactly these bytes are stored and
        // read back.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        JSONObject r = upload(tok, "a.png", png);
        assertEquals(200, r.getIntValue("code"));
        JSONObject vo = r.getJSONObject("data");
        assertEquals("image", vo.getString("bucketName"));
        assertTrue(vo.getString("fileName").endsWith(".png"));
        // Fetches the returned url over plain HTTP, outside MockMvc, so the stored object must be
        // reachable at that address and its content unchanged.
        HttpResponse<byte[]> stored = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(vo.getString("url"))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(png, stored.body());
        // The id from the upload answer must lead back to a record with the same url and fileName.
        JSONObject row = json(call(getAuth("/applet/file/getById/" + vo.getIntValue("id"), tok)));
        assertEquals(vo.getString("url"), row.getString("url"));
        assertEquals(vo.getString("fileName"), row.getString("fileName"));
    }

    @Test
    void j58_refusedFileTypes() throws Exception {
        String tok = token(PHONE);
        // The row count is taken before the uploads so the last assertion can show that no refused
        // upload left a sys_file record.
        Integer files = jdbc.queryForObject("SELECT COUNT(*) FROM sys_file", Integer.class);
        // An extension that is not allowed, no extension at all, and a .png name ending in .exe,
        // where only the last extension should count.
        for (String name : new String[] {"a.gif", "noext", "a.png.exe"}) {
            JSONObject r = upload(tok, name, new byte[] {1});
            assertEquals(500, r.getIntValue("code"), name);
        }
        assertEquals(files, jdbc.queryForObject("SELECT COUNT(*) FROM sys_file", Integer.class));
    }

    @Test
    void j59_videoProgressFlushedFromRedis() throws Exception {
        // A video_duration of 300 sets the percentage: 90/300 gives 30 and later 150/300 gives 50.
        jdbc.update("INSERT INTO chapter(chapter_id,course_id,video_duration) VALUES (920003,920001,300)");
        // A complete batch with both fields; since Redis is written directly, the scheduled flush
        // is the only path into the table.
        redis.opsForHash().putAll("video:progress:batch:920777:920003", Map.of("lastPosition", 90, "spentTime", 40));
        Map<String, Object> row = progressRow(920003, 90);
        // Expected values: position 90, spent 40, progress 30.
        assertEquals(List.of(90, 40, 30), List.of(row.get("last_position"), row.get("spent_time"), row.get("progress")));
        // a later batch: spent time added, position and percent never go back
        redis.opsForHash().putAll("video:progress:batch:920777:920003", Map.of("lastPosition", 60, "spentTime", 100));
        // The row already holds last_position 90, so the test waits here for the batch key to be
        // taken first; otherwise progressRow could accept the old row.
        for (int i = 0; i < 50 && redis.hasKey("video:progress:batch:920777:920003"); i++) {
            Thread.sleep(100);
        }
        row = progressRow(920003, 90);
        // Spent time is added (40+100=140), position stays at 90 rather than 60, and the
        // percentage stays at 30.
        assertEquals(List.of(90, 140, 30), List.of(row.get("last_position"), row.get("spent_time"), row.get("progress")));
        // Repeated flushes must update the one row rather than insert a second.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM mobile_user_video_progress WHERE chapter_id=920003", Integer.class));
        redis.opsForHash().putAll("video:progress:batch:920777:920003", Map.of("lastPosition", 150, "spentTime", 120));
        // Expected values: position 150, spent 140+120=260, progress 150/300=50.
        row = progressRow(920003, 150);
        assertEquals(List.of(150, 260, 50), List.of(row.get("last_position"), row.get("spent_time"), row.get("progress")));
        // a hash without both fields is left in Redis
        redis.opsForHash().put("video:progress:batch:920777:920004", "spentTime", 5);
        // Gives the scheduler time to run; the incomplete hash must still be there afterwards.
        Thread.sleep(1500);
        assertTrue(redis.hasKey("video:progress:batch:920777:920004"));
        // Deleted here because the flush leaves it in place.
        redis.delete("video:progress:batch:920777:920004");
    }
}
