/*
 * Checks the speech endpoints: long and instant speech recognition from multipart uploads, and
 * text-to-speech turned on or off by the xf_voice dict value. Instant results wait in
 * LocalCache.MESSAGE_QUEUE under the openid, and the endpoint is expected to take them out.
 */
package cn.draravik;

import cn.draravik.cache.LocalCache;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

// The iFlytek stand-ins "recognise" uploaded audio bytes as their UTF-8 text and "speak" text as its bytes.
class SpeechTest extends ApiTestBase {

    /**
     * Builds a multipart part named "file" holding the text's UTF-8 bytes, so the expected
     * transcript is that text.
     */
    private static MockMultipartFile audio(String text) {
        return new MockMultipartFile("file", "voice.wav", "audio/wav", text.getBytes(UTF_8));
    }

    @Test
    void j39_longSpeechToText() throws Exception {
        assertEquals("左膝盖疼了三天，上楼更疼", call(multipart("/ai/speechToText").file(audio("左膝盖疼了三天，上楼更疼"))));
    }

    @Test
    void j40_instantSpeechToText() throws Exception {
        String openid = "o13800040040";
        String longText = "膝盖疼".repeat(200); // 1800 bytes: more than one 1280-byte frame
        // The openid in the path is the key under which the result is queued.
        assertEquals(longText, call(multipart("/ai/instantToText/" + openid).file(audio(longText))));
        assertFalse(LocalCache.MESSAGE_QUEUE.containsKey(openid), "the result is taken out of the queue");
        // Here the openid is sent as a form parameter instead of a path segment.
        assertEquals("右膝", call(multipart("/ai/iatModelToText").file(audio("右膝")).param("openid", openid)));
    }

    @Test
    void j41_textToSpeech() throws Exception {
        // xf_voice '0' turns speech off: status 200 with an empty body.
        jdbc.update("INSERT INTO sys_dict (dict_type, dict_value) VALUES ('xf_voice', '0')");
        MockHttpServletResponse off = mvc.perform(get("/ai/toVoice").param("text", "您好")).andReturn().getResponse();
        assertEquals(200, off.getStatus());
        assertEquals(0, off.getContentAsByteArray().length);

        // With '1' the response is audio/mpeg carrying the text's bytes.
        jdbc.update("UPDATE sys_dict SET dict_value = '1' WHERE dict_type = 'xf_voice'");
        MockHttpServletResponse on = mvc.perform(get("/ai/toVoice").param("text", "请描述您的症状")).andReturn().getResponse();
        assertEquals("audio/mpeg", on.getContentType());
        assertArrayEquals("请描述您的症状".getBytes(UTF_8), on.getContentAsByteArray());
    }
}
