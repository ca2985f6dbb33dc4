/*
 * Exposes HTTP endpoints under /ai that pass chat replies, saved conversations and treatment plans
 * to AIAdviceService, serve questionnaire questions and turn uploaded audio into text through two
 * speech services. It also maps spoken answers to option codes and synthesizes speech. The
 * streaming recognition path opens a WebSocket listener, then polls LocalCache.MESSAGE_QUEUE under
 * the caller's openid until a non-blank entry appears. The text-to-speech path hands
 * WebTtsWsService a CountDownLatch and a temp file path, waits on the latch, then reads that file.
 * Speech credentials come from xf.* properties, and the active profile picks the temp directory.
 */
package cn.draravik.controller;

import cn.draravik.cache.LocalCache;
import cn.draravik.entity.po.DiagnosisTemplate;
import cn.draravik.entity.po.Question;
import cn.draravik.entity.po.SysDict;
import cn.draravik.entity.po.TreatParameter;
import cn.draravik.entity.po.WxUserSession;
import cn.draravik.entity.vo.ManualAnswerVO;
import cn.draravik.entity.vo.QuestionAnswerVO;
import cn.draravik.entity.vo.QuestionVo;
import cn.draravik.entity.vo.ReplyVo;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.DiagnosisTemplateMapper;
import cn.draravik.mapper.StoreAccountMapper;
import cn.draravik.mapper.TreatParameterMapper;
import cn.draravik.service.AIAdviceService;
import cn.draravik.service.QuestionService;
import cn.draravik.service.SysDictService;
import cn.draravik.service.WebTtsWsService;
import cn.draravik.service.WxUserSessionService;
import cn.draravik.utils.WebIATWS;
import cn.draravik.utils.XfSpeechToTextUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SignatureException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/ai")
public class AIAdviceController {

    private static final Logger log = LoggerFactory.getLogger(AIAdviceController.class);
    /**
     * appid and longSoundKeySecret feed the file-upload transcription in speechToText; hostUrl,
     * apiSecret and apiKey are used only to sign the WebSocket URL in instantToText.
     */
    @Value("${xf.appid}")
    private String appid;
    @Value("${xf.long-sound.keySecret}")
    private String longSoundKeySecret;
    @Value("${xf.instant.host}")
    private String hostUrl;
    @Value("${xf.instant.APISecret}")
    private String apiSecret;
    @Value("${xf.instant.apiKey}")
    private String apiKey;
    @Resource
    private WxUserSessionService userSessionService;
    @Resource
    private QuestionService questionService;
    @Resource
    private StoreAccountMapper accountMapper;
    @Resource
    private AIAdviceService aiAdviceService;

    /**
     * Read only by toVoice: the value "dev" selects the local temp directory, and any other
     * profile uses the server path.
     */
    @Value("${spring.profiles.active}")
    private String active;

    @Resource
    private DiagnosisTemplateMapper diagnosisTemplateMapper;

    @Resource
    private TreatParameterMapper treatParameterMapper;

    @Resource
    private SysDictService sysDictService;

    @PostMapping("/askForAdvice")
    public ReplyVo reply(@RequestBody ReplyVo vo) {
        // The type is forced to "AI" before delegating, overriding whatever the client sent in
        // that field.
        vo.setType("AI");
        return aiAdviceService.reply(vo);
    }

    @PostMapping("/saveConversation")
    public ReplyVo saveConversation(@RequestBody List<Map<String, List<String>>> conversation, @RequestParam("openid") String openid) {
        return aiAdviceService.saveConversation(conversation, openid);
    }

    @PostMapping("/getTreatmentPlan")
    public JSONObject getTreatmentPlan(@RequestBody String sessionId) {
        return aiAdviceService.getTreatmentPlan(sessionId);
    }

    @GetMapping("/getQustion/{sort}")
    public QuestionVo getQuestion(@PathVariable("sort") int sort) {
        // Looks the question up by its sort number; a missing row becomes a ServiceException
        // instead of a null response.
        Question question = questionService.getOne(new LambdaQueryWrapper<Question>().eq(Question::getSort, sort));
        if (question == null) {
            throw new ServiceException("问题不存在");
        }
        // options is stored as a JSON object string. Each value becomes both the value and the
        // text of one entry, and the keys are dropped: {"A":"Yes","B":"No"} gives
        // [{value:Yes,text:Yes},{value:No,text:No}]. A value that is not a string fails the cast
        // and ends the request with an exception.
        JSONObject options = JSONObject.parseObject(question.getOptions());
        List<Map<String, String>> optionValues = new ArrayList<>();
        options.forEach((k, v) -> {
            Map<String, String> item = new HashMap<>();
            item.put("value", (String) v);
            item.put("text", (String) v);
            optionValues.add(item);
        });
        QuestionVo questionVo = new QuestionVo();
        // Matching properties are copied first and optionValues is set afterwards, so the list
        // built above is what the client gets.
        BeanUtils.copyProperties(question, questionVo);
        questionVo.setOptionValues(optionValues);
        return questionVo;
    }

    @PostMapping("/speechToText")
    public String speechToText(@RequestParam("file") MultipartFile file) {
        log.info("originalFilename:{}", file.getOriginalFilename());
        log.info("name={},size={}", file.getName(), file.getSize());
        try {
            // A two-step exchange: the upload reply carries content.orderId, getResult fetches the
            // transcript for that order, and newJavaLfasr flattens it to plain text. Only the
            // three checked exceptions become "语音识别失败"; a runtime error such as a missing content
            // object propagates unchanged.
            String xfResponse = XfSpeechToTextUtil.xfSpeechToText(file, appid, longSoundKeySecret);
            JSONObject res = JSONObject.parseObject(xfResponse);
            String orderId = res.getJSONObject("content").getString("orderId");
            String result = XfSpeechToTextUtil.getResult(orderId, appid, longSoundKeySecret);
            String parseStr = newJavaLfasr(result).toString();
            log.info("解析后的内容：{}", parseStr);
            return parseStr;
        } catch (SignatureException | InterruptedException | IOException e) {
            e.printStackTrace();
            throw new ServiceException("语音识别失败");
        }
    }

    @PostMapping("/instantToText/{openid}")
    public String instantToText(@RequestParam("file") MultipartFile file, @PathVariable("openid") String openid) {
        try {
            // 构建鉴权url
            String authUrl = WebIATWS.getAuthUrl(hostUrl, apiKey, apiSecret);
            OkHttpClient client = new OkHttpClient.Builder().build();
            String url = authUrl.toString();
            url = url.replace("http://", "ws://").replace("https://", "wss://");
            Request request = new Request.Builder().url(url).build();
            // A result that came after an earlier request timed out is dropped.
            LocalCache.MESSAGE_QUEUE.remove(openid);
            // newWebSocket returns at once while the listener works in the background, so this
            // thread has to poll the shared cache for the text keyed by openid.
            client.newWebSocket(request, new WebIATWS(file, openid));
            // Polls about once a second, with the deadline 5000 ms from now, so there are roughly
            // six checks before giving up. A found entry is removed so the next request for this
            // openid starts empty. The timeout exception is thrown inside the try, so the catch
            // below replaces its message with "语音识别失败".
            long end = System.currentTimeMillis() + 5000;
            while (true) {
                String msg = LocalCache.MESSAGE_QUEUE.get(openid);
                if (StringUtils.isNotBlank(msg)) {
                    LocalCache.MESSAGE_QUEUE.remove(openid);
                    return msg;
                }
                if (System.currentTimeMillis() > end)
                    throw new ServiceException("翻译结果等待超时");
                log.info("等待翻译结果返回");
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException("语音识别失败");
        }
    }

    @PostMapping("/iatModelToText")
    public String iatModelToText(@RequestParam("file") MultipartFile file, @RequestParam("openid") String openid) {
        // Same flow as instantToText; only the openid comes from a request parameter instead of
        // the path.
        return instantToText(file, openid);
    }

    //转写结果解析，直接取出所有识别结果
    private static StringBuilder newJavaLfasr(String Json) {
        // Parses content.orderResult, which is itself a JSON string, then walks lattice2[] →
        // json_1best.st.rt[] → ws[] and takes the w of the first cw entry. Each word is appended
        // in order with no separator, and an empty lattice2 gives an empty string.
        StringBuilder result = new StringBuilder();
        JSONObject jsonObject = JSON.parseObject(Json);
        String orderResult = jsonObject.getJSONObject("content").getString("orderResult");
        JSONArray json = JSONObject.parseObject(orderResult).getJSONArray("lattice2");
        int latticeCount = json.size();
        for (int i = 0; i < latticeCount; i++) {
            int rtCount = json.getJSONObject(i).getJSONObject("json_1best").getJSONObject("st").getJSONArray("rt").size();
            for (int j = 0; j < rtCount; j++) {
                int wsCount = json.getJSONObject(i).getJSONObject("json_1best").getJSONObject("st").getJSONArray("rt").getJSONObject(j).getJSONArray("ws").size();
                for (int k = 0; k < wsCount; k++) {
                    String jsonTemp = json.getJSONObject(i).getJSONObject("json_1best").getJSONObject("st").getJSONArray("rt").getJSONObject(j).getJSONArray("ws").getJSONObject(k).getJSONArray("cw").getJSONObject(0).getString("w");
                    result.append(jsonTemp);
                }
            }
        }
        return result;
    }


    @PostMapping("/saveSession/{openid}")
    public ResultData saveSession(@RequestBody List<WxUserSession> sessions, @PathVariable("openid") String openid) {
        userSessionService.findMaxSessionId(openid);
        // Every session is stamped with the path openid and the same current time, overriding
        // client values, before one batch save.
        sessions.forEach(userSession -> {
            userSession.setOpenid(openid);
            userSession.setSessionTime(LocalDateTime.now());
        });
        userSessionService.saveBatch(sessions);
        return ResultData.success();
    }

    @PostMapping("/manualAnswer")
    public ResultData<String> manualAnswer(@RequestBody ManualAnswerVO vo) {
        ResultData<String> data = new ResultData<>();
        data.setCode(HttpStatus.OK.value());
        // A null body or blank message returns ResultData.success() instead of the data object
        // built here, which holds "true", "false" or comma-joined codes.
        if (Objects.isNull(vo) || StringUtils.isBlank(vo.getMessage()))
            return ResultData.success();
        String message = vo.getMessage();
        // Question "1": any message containing 膝 is "true", and everything else is "false".
        if ("1".equals(vo.getNumber())) {
            if (message.contains("膝")) {
                data.setData("true");
                return data;
            }
            data.setData("false");
            return data;
        }
        // For "2" and "4", the negations are checked first because "不对" contains "对" and "不是"
        // contains "是". Without this order, "不是" would match 是 and give "true".
        if ("4".equals(vo.getNumber()) || "2".equals(vo.getNumber())) {
            if (message.contains("不对")) {
                data.setData("false");
                return data;
            }
            if (message.contains("不是")) {
                data.setData("false");
                return data;
            }

            if (message.contains("对")) {
                data.setData("true");
                return data;
            }
            if (message.contains("是")) {
                data.setData("true");
                return data;
            }
            data.setData("false");
            return data;
        }
        if ("3".equals(vo.getNumber())) {
            // Question "3": Chinese numerals become digits, and joiners plus 号/区 become commas.
            // For example, "一号和十二区" becomes "1,,12,", which yields "1,12", since "2" inside "12"
            // is not standalone.
            message = parseStrTen(message);
            message = message.replace("和", ",").replace("还有", ",").replace("跟", ",").replace("号", ",").replace("区", ",");
            List<String> list = new ArrayList<>();
            if (containsStandaloneOne(message)) {
                list.add("1");
            }

            if (containsStandaloneTwo(message)) {
                list.add("2");
            }

            if (containsStandaloneThree(message)) {
                list.add("3");
            }
            if (message.contains("4")) {
                list.add("4");
            }
            if (message.contains("5")) {
                list.add("5");
            }
            if (message.contains("6")) {
                list.add("6");
            }
            if (message.contains("7")) {
                list.add("7");
            }
            if (message.contains("8")) {
                list.add("8");
            }
            if (message.contains("9")) {
                list.add("9");
            }
            if (message.contains("10")) {
                list.add("10");
            }
            if (message.contains("11")) {
                list.add("11");
            }
            if (message.contains("12")) {
                list.add("12");
            }
            if (message.contains("13")) {
                list.add("13");
            }
            // Codes come out in ascending order whatever order they were spoken in, joined by
            // commas; if none are found the result is "false".
            if (CollectionUtils.isNotEmpty(list)) {
                String collect = String.join(",", list);
                data.setData(collect);
                return data;
            }
            data.setData("false");
            return data;
        }
        // Any other number, including null, checks 1–6 by Chinese numeral or digit anywhere in the
        // text. For example, "二和5" gives "2,5", and "十二" also gives "2" because it contains 二.
        List<String> list = new ArrayList<>();
        if (message.contains("一") || message.contains("1")) {
            list.add("1");
        }
        if (message.contains("二") || message.contains("2")) {
            list.add("2");
        }
        if (message.contains("三") || message.contains("3")) {
            list.add("3");
        }
        if (message.contains("四") || message.contains("4")) {
            list.add("4");
        }
        if (message.contains("五") || message.contains("5")) {
            list.add("5");
        }
        if (message.contains("六") || message.contains("6")) {
            list.add("6");
        }
        if (CollectionUtils.isNotEmpty(list)) {
            String join = String.join(",", list);
            data.setData(join);
            return data;
        }

        data.setData("false");
        return data;
    }

    @PostMapping("/answer")
    public ResultData<String> answer(@RequestBody QuestionAnswerVO vo) {
        ResultData<String> data = new ResultData<>();
        data.setCode(HttpStatus.OK.value());
        return data;
    }


    /**
     * \b around the digit keeps "1" inside "11", "12" or "13" from counting, which is why 1–3 need
     * these checks while 4–9 use plain contains. The pattern is compiled on every call.
     */
    private boolean containsStandaloneOne(String text) {
        if (text == null) return false;
        return Pattern.compile("\\b1\\b").matcher(text).find();
    }

    private boolean containsStandaloneTwo(String text) {
        if (text == null) return false;
        return Pattern.compile("\\b2\\b").matcher(text).find();
    }

    private boolean containsStandaloneThree(String text) {
        if (text == null) return false;
        return Pattern.compile("\\b3\\b").matcher(text).find();
    }

    private String parseStrTen(String msg) {
        if (msg == null) return msg;
        String result = msg;
        // 十一/十二/十三 are replaced before single digits. Replacing 十 first would turn "十二" into "10二"
        // and then "102". A lone 十 becomes "10" only when none of the three appear.
        if (msg.contains("十一") || msg.contains("十二") || msg.contains("十三")) {
            result = msg.replace("十一", "11").replace("十二", "12").replace("十三", "13");
        } else if (msg.contains("十")) result = msg.replace("十", "10");

        if (msg.contains("一")) result = result.replace("一", "1");
        if (msg.contains("二")) result = result.replace("二", "2");
        if (msg.contains("三")) result = result.replace("三", "3");
        if (msg.contains("四")) result = result.replace("四", "4");
        if (msg.contains("五")) result = result.replace("五", "5");
        if (msg.contains("六")) result = result.replace("六", "6");
        if (msg.contains("七")) result = result.replace("七", "7");
        if (msg.contains("八")) result = result.replace("八", "8");
        if (msg.contains("九")) result = result.replace("九", "9");
        return result;
    }


    /**
     * 文字转语音
     */
    @GetMapping("/toVoice")
    public ResponseEntity<InputStreamResource> toVoice(@RequestParam("text") String text) {
        // Voice output is switched by the xf_voice dict entry: a missing row or value "0" answers
        // 200 with an empty body and no synthesis.
        SysDict sysDict = sysDictService.getOne(new LambdaQueryWrapper<SysDict>().eq(SysDict::getDictType, "xf_voice"));
        if (sysDict == null || "0".equals(sysDict.getDictValue())) {
            return ResponseEntity.ok(null);
        } else {
            File tempFile = null;
            try {
                // 生成带随机名的临时文件
                File dir;
                if ("dev".equals(active)) {
                    // 本地
                    dir = new File("D:\\code\\temp");
                } else {
                    // 服务器
                    dir = new File("/opt/jkzyjava/temp");
                }
                dir.mkdirs();
                // createTempFile gives each request a unique file in the chosen directory, so
                // concurrent calls do not write to the same audio file.
                tempFile = File.createTempFile("temp", ".mp3", dir);
                String filePath = tempFile.getAbsolutePath();
                // This thread waits up to 10 seconds for the latch to reach zero. A timeout throws
                // ServiceException, which the catch turns into "服务异常".
                CountDownLatch latch = new CountDownLatch(1);
                WebTtsWsService.tts(text, filePath, latch);
                // 等待语音合成结束或超时
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    throw new ServiceException("TTS 超时");
                }
                // 读取音频文件
                byte[] audioData = Files.readAllBytes(tempFile.toPath());
                // The whole file is read into memory first, so the response body no longer depends
                // on the file that is deleted afterwards.
                InputStreamResource resource = new InputStreamResource(new ByteArrayInputStream(audioData));
                return ResponseEntity.ok()
                        .contentType(MediaType.parseMediaType("audio/mpeg"))
                        .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"speech.mp3\"")
                        .body(resource);
            } catch (Exception e) {
                log.error("文字转语音发生异常", e);
                throw new ServiceException("服务异常");
            } finally {
                // Deletion runs on success and failure alike, in a new thread after a 5-second
                // sleep, and the delete result is not checked. An interrupt restores the thread's
                // interrupt flag and skips the delete.
                if (tempFile != null) {
                    File file = tempFile;
                    // 删除临时文件
                    new Thread(() -> {
                        try {
                            Thread.sleep(5000);
                            log.info("删除临时文件");
                            file.delete();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            log.warn("删除临时文件线程被中断");
                            e.printStackTrace();
                        }
                    }).start();
                }
            }
        }
    }


    @GetMapping("/addTreat")
    public boolean addTreat() {
        // Inserts one TreatParameter per DiagnosisTemplate, setting only symptomsName from the
        // template's location. Nothing checks for existing rows, so each call adds a full new set.
        List<DiagnosisTemplate> diagnosisTemplates = diagnosisTemplateMapper.selectList(null);
        for (DiagnosisTemplate diagnosisTemplate : diagnosisTemplates) {
            TreatParameter treatParameter = new TreatParameter();
            treatParameter.setSymptomsName(diagnosisTemplate.getLocation());
            treatParameterMapper.insert(treatParameter);
        }
        return true;
    }

}
