/*
 * Serves the logged-in app user's rating and joint-questionnaire endpoints. Four static catalogs,
 * one per body part, map an area number to a MajorJointsDTO that holds a title, a report text and
 * numbered questions. eightMajorJoints uses a catalog to turn submitted answers into DiaRecord
 * rows, and getReport reads a catalog's report text. score, save4S and getRating read and write
 * fields on the current user's MobileAppUser row. Every endpoint except getReport first resolves
 * the user from the request and throws a 401 ServiceException when none is found.
 */
package cn.draravik.controller;

import cn.draravik.entity.dto.MajorJointsDTO;
import cn.draravik.entity.po.DiaRecord;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.vo.EightMajorJointsVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.entity.vo.SpeakVO;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.DiaRecordMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.utils.JkSecurityUtil;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/applet/rating")
public class RatingController {

    /**
     * Used by score, save4S and getRating, which always look up the row by the id of the user
     * resolved from the request, never by an id sent in the body.
     */
    @Resource
    private MobileAppUserMapper mobileAppUserMapper;

    /**
     * Written only by eightMajorJoints, which inserts one DiaRecord per submitted answer.
     */
    @Resource
    private DiaRecordMapper diaRecordMapper;

    /**
     * Shoulder catalog, keyed by area number 1 to 6. This map is created at its declaration, so
     * the static block only has to fill it. The other three final maps are assigned inside the
     * block, and each of them must be assigned there exactly once.
     */
    private static final Map<Integer, MajorJointsDTO> JOINTS_DTO_MAP1 = new HashMap<>();

    /**
     * Tendon-sheath and finger catalog, keyed 1 to 6. Areas 1 to 5 are single fingers and area 6
     * is the shared flexor sheath region.
     */
    private static final Map<Integer, MajorJointsDTO> JOINTS_DTO_MAP2;

    /**
     * Wrist and elbow catalog, keyed 1 to 7. Area 6 defines only questions 1 and 2, so an answer
     * numbered 3 for that area gets a null question in eightMajorJoints.
     */
    private static final Map<Integer, MajorJointsDTO> WAN_ZHOU_MAP;

    /**
     * Lumbar and hip catalog, keyed 1 to 8, the largest of the four.
     */
    private static final Map<Integer, MajorJointsDTO> YAO_MAP;

    static {

        // The block runs once when the class loads. Each area gets its own DTO and its own
        // question HashMap, so no two areas share a question map. Each DTO is put into its catalog
        // only after its title, report and questions are set.
        MajorJointsDTO dto = new MajorJointsDTO();
        Map<Integer, String> questionMap1 = new HashMap<>();
        questionMap1.put(1, "1.肩膀前面锁骨下面凹窝处会不会闷痛、按压疼？");
        questionMap1.put(2, "2.抬手向前举胳膊、抱重物时，肩膀前侧扯着刺痛吗？");
        questionMap1.put(3, "3.胳膊向后背、穿脱套头衫时，肩膀前面牵拉难受吗？");
        dto.setTitle("肩前侧锁骨下方");
        dto.setReport("肩膀前侧肌腱劳损、肩关节前侧滑膜发炎，长期抬手干活、抱重物诱发");
        dto.setMap(questionMap1);
        JOINTS_DTO_MAP1.put(1, dto);

        MajorJointsDTO dto2 = new MajorJointsDTO();
        dto2.setTitle("肩顶端凸起骨头");
        dto2.setReport("肩峰滑囊炎、肩袖上方肌腱磨损，长期抬手、侧睡压肩引发");
        Map<Integer, String> questionMap2 = new HashMap<>();
        questionMap2.put(1, "1.肩膀最顶端那块骨头，一按就酸胀疼吗？");
        questionMap2.put(2, "2.胳膊侧平举、举过头顶时，肩膀顶刺痛卡住吗？");
        questionMap2.put(3, "3.侧卧压着肩膀睡觉，第二天肩顶疼痛感明显加重吗？");
        dto2.setMap(questionMap2);
        JOINTS_DTO_MAP1.put(2, dto2);

        MajorJointsDTO dto3 = new MajorJointsDTO();
        dto3.setTitle("肩膀外侧三角肌整块");
        dto3.setReport("肩部外侧肌肉劳损、肩袖外侧轻微损伤，单侧负重、长期外展发力导致");
        Map<Integer, String> questionMap3 = new HashMap<>();
        questionMap3.put(1, "1.肩膀外侧一大块肌肉经常发酸发沉吗？");
        questionMap3.put(2, "2.向外抬胳膊、拎手提东西，外侧牵拉酸痛吗？");
        questionMap3.put(3, "运动干活后，肩膀外侧发胀，抬胳膊无力吗？");
        dto3.setMap(questionMap3);
        JOINTS_DTO_MAP1.put(3, dto3);

        MajorJointsDTO dto4 = new MajorJointsDTO();
        dto4.setTitle("肩膀后侧肩胛骨");
        dto4.setReport("肩后筋膜僵硬、肩关节后侧韧带劳损，含胸驼背、后背内旋动作诱发");
        Map<Integer, String> questionMap4 = new HashMap<>();
        questionMap4.put(1, "后背肩膀骨头边缘隐隐拉扯酸胀吗？");
        questionMap4.put(2, "手往后背、反手抓后背腰带，肩膀后侧刺痛吗？");
        questionMap4.put(3, "含胸久坐、低头玩手机，肩后发紧僵硬疼吗？");
        dto4.setMap(questionMap4);
        JOINTS_DTO_MAP1.put(4, dto4);

        MajorJointsDTO dto5 = new MajorJointsDTO();
        dto5.setTitle("肩胛骨内侧缝");
        dto5.setReport("肩胛内侧筋膜劳损、菱形肌紧张，长期久坐低头、圆肩驼背造成");
        Map<Integer, String> questionMap5 = new HashMap<>();
        questionMap5.put(1, "1.后背两块肩胛骨中间、靠近脖子那条缝酸胀疼吗？");
        questionMap5.put(2, "久坐伏案、低头看手机，肩缝发沉像压了重物吗？");
        questionMap5.put(3, "胳膊向前环抱、含胸，肩内侧牵扯刺痛吗？");
        dto5.setMap(questionMap5);
        JOINTS_DTO_MAP1.put(5, dto5);

        MajorJointsDTO dto6 = new MajorJointsDTO();
        dto6.setTitle("腋下肩胛内侧区");
        dto6.setReport("肩峰撞击、长头腱炎症、肩胛下肌损伤");
        Map<Integer, String> questionMap6 = new HashMap<>();
        questionMap6.put(1, "后背手腋下深处疼吗？");
        questionMap6.put(2, "屈肘内旋用力腋下酸胀？");
        questionMap6.put(3, "侧卧夹臂睡觉会不会闷痛？");
        dto6.setMap(questionMap6);
        JOINTS_DTO_MAP1.put(6, dto6);

        // The blank final field gets its single assignment here, before the first put. Any use of
        // it earlier in the block would not compile.
        JOINTS_DTO_MAP2 = new HashMap<>();
        MajorJointsDTO dto1 = new MajorJointsDTO();
        Map<Integer, String> questionMap11 = new HashMap<>();
        questionMap11.put(1, "大拇指整根手指、指关节、根部位置，按压有没有酸胀、刺痛、发硬的感觉？");
        questionMap11.put(2, "频繁划手机、捏东西、开门锁、捏筷子发力时，大拇指会不会扯着疼？");
        questionMap11.put(3, "大拇指弯曲、伸直的时候，有没有卡顿、发僵、活动不顺畅的情况？");
        dto1.setTitle("拇指区");
        dto1.setReport("拇指腱鞘劳损、拇指关节疲劳、拇指肌腱卡压");
        dto1.setMap(questionMap11);
        JOINTS_DTO_MAP2.put(1, dto1);

        MajorJointsDTO dto21 = new MajorJointsDTO();
        dto21.setTitle("食指区");
        dto21.setReport("食指关节劳损、食指腱鞘轻微发炎、指关节筋膜紧张");
        Map<Integer, String> questionMap21 = new HashMap<>();
        questionMap21.put(1, "食指整根手指、各个关节按压有没有酸痛、隐痛、刺痛感？");
        questionMap21.put(2, "打字、写字、点屏幕、捏取细小物品时，食指发力会不会牵扯疼痛？");
        questionMap21.put(3, "食指用力弯曲、伸直、单独抬起时，有没有僵硬、扯痛的感觉？");
        dto21.setMap(questionMap21);
        JOINTS_DTO_MAP2.put(2, dto21);


        MajorJointsDTO dto31 = new MajorJointsDTO();
        dto31.setTitle("中指区");
        dto31.setReport("中指肌腱劳损、指关节压力性疲劳、腱鞘紧张");
        Map<Integer, String> questionMap31 = new HashMap<>();
        questionMap31.put(1, "中指各关节、手指整条位置按压，有没有酸胀、压痛的情况？");
        questionMap31.put(2, "握拳发力、拎东西、写字按压、干活用力时，中指会不会牵扯疼？");
        questionMap31.put(3, "中指弯曲伸直、大幅度活动时，有没有发紧、卡顿、不舒服的感觉？");
        dto31.setMap(questionMap31);
        JOINTS_DTO_MAP2.put(3, dto31);

        MajorJointsDTO dto41 = new MajorJointsDTO();
        dto41.setTitle("无名指区");
        dto41.setReport("无名指关节劳损、腱鞘循环不畅、手指筋膜紧张");
        Map<Integer, String> questionMap41 = new HashMap<>();
        questionMap41.put(1, "无名指整条手指、关节位置按压，有没有隐隐酸痛、发胀的感觉？");
        questionMap41.put(2, "握拳、抓握物品、抬手发力时，无名指会不会跟着牵扯隐痛？");
        questionMap41.put(3, "手指并拢、分开活动时，无名指有没有发紧、活动受限、轻微刺痛？");
        dto41.setMap(questionMap41);
        JOINTS_DTO_MAP2.put(4, dto41);

        MajorJointsDTO dto51 = new MajorJointsDTO();
        dto51.setTitle("小指区");
        dto51.setReport("小指腱鞘劳损、小指关节牵拉损伤、末梢循环不畅");
        Map<Integer, String> questionMap51 = new HashMap<>();
        questionMap51.put(1, "小拇指整条手指、关节按压，有没有酸痛、刺痛、发麻发木的感觉？");
        questionMap51.put(2, "撑手、趴桌子、手部偏向小指侧用力时，小拇指会不会扯着疼？");
        questionMap51.put(3, "小指弯曲伸直、单独活动时，有没有僵硬、不灵活、牵扯不适？");
        dto51.setMap(questionMap51);
        JOINTS_DTO_MAP2.put(5, dto51);

        MajorJointsDTO dto61 = new MajorJointsDTO();
        dto61.setTitle("屈肌总腱鞘区");
        dto61.setReport("手部总腱鞘劳损、掌心筋膜紧张、手指屈肌疲劳，多由双手长期重复抓握、持续发力、受凉僵硬导致，是多手指整体劳损的核心区域");
        Map<Integer, String> questionMap61 = new HashMap<>();
        questionMap61.put(1, "手指根部、掌心上方整片位置，按压有没有发紧、发胀、闷痛的感觉？");
        questionMap61.put(2, " 用力握拳、持续抓东西、反复屈伸所有手指时，整片区域会不会牵扯疼？");
        questionMap61.put(3, "长时间握鼠标、玩手机、干活后，掌心手指根部会不会发硬、发僵？");
        dto61.setMap(questionMap61);
        JOINTS_DTO_MAP2.put(6, dto61);


        // Same build pattern as the maps above. The key is the area number a client sends as
        // vo.getArea().
        WAN_ZHOU_MAP = new HashMap<>();
        MajorJointsDTO dto7 = new MajorJointsDTO();
        Map<Integer, String> questionMap12 = new HashMap<>();
        questionMap12.put(1, "手肘外侧突出的小骨头，一按就酸痛吗？");
        questionMap12.put(2, "拧毛巾、拎重物、拿水杯发力时，外侧骨头扯着刺痛吗？");
        questionMap12.put(3, "长时间打字、拖地、反复抬手，手肘外侧发酸发沉吗？");
        dto7.setTitle("手肘外侧骨头凸起");
        dto7.setReport("手肘外侧肌腱劳损、网球肘，反复抓握、拧转发力诱发");
        dto7.setMap(questionMap12);
        WAN_ZHOU_MAP.put(1, dto7);

        MajorJointsDTO dto22 = new MajorJointsDTO();
        dto22.setTitle("手肘内侧骨头凸起");
        dto22.setReport("手肘内侧肌腱发炎、高尔夫肘，长期屈肘抓握、支撑发力导致");
        Map<Integer, String> questionMap22 = new HashMap<>();
        questionMap22.put(1, "手肘内侧凸起骨头按压闷痛吗？");
        questionMap22.put(2, "用力攥拳头、屈肘搬东西，手肘内侧牵扯疼吗？");
        questionMap22.put(3, "长期屈肘玩手机、趴着撑胳膊，内侧酸胀加重吗？");
        dto22.setMap(questionMap22);
        WAN_ZHOU_MAP.put(2, dto22);

        MajorJointsDTO dto32 = new MajorJointsDTO();
        dto32.setTitle("手肘后侧鹰嘴骨头");
        dto32.setReport("肘后滑囊发炎、胳膊后侧肌腱劳损，长期支撑、完全伸肘发力诱发");
        Map<Integer, String> questionMap32 = new HashMap<>();
        questionMap32.put(1, "1.手肘后面凸起那块骨头，撑桌面按压疼吗？");
        questionMap32.put(2, "2.完全伸直、用力向后顶东西，肘后刺痛吗？");
        questionMap32.put(3, "3.长期趴着睡觉、硬桌子撑手肘，后侧发胀红肿吗？");
        dto32.setMap(questionMap32);
        WAN_ZHOU_MAP.put(3, dto32);


        MajorJointsDTO dto42 = new MajorJointsDTO();
        dto42.setTitle("手腕外侧");
        dto42.setReport("拇指腱鞘发炎、手腕外侧肌腱劳损，频繁用大拇指发力造成");
        Map<Integer, String> questionMap42 = new HashMap<>();
        questionMap42.put(1, "1.手腕靠近大拇指的凸起骨头按压酸胀吗？");
        questionMap42.put(2, "拧瓶盖、抱小孩、反复划手机，这个位置扯着疼吗？");
        questionMap42.put(3, "3.大拇指用力张开、握拳发力，手腕外侧刺痛吗？");
        dto42.setMap(questionMap42);
        WAN_ZHOU_MAP.put(4, dto42);


        MajorJointsDTO dto52 = new MajorJointsDTO();
        dto52.setTitle("手腕掌心内侧正中");
        dto52.setReport("腕管受压、手腕内侧筋膜劳损，长期弯曲手腕、持续抓握诱发");
        Map<Integer, String> questionMap52 = new HashMap<>();
        questionMap52.put(1, ".手掌根手腕内侧窝窝发闷胀痛吗？");
        questionMap52.put(2, "2.长时间屈腕玩手机、握鼠标，手指发麻连带手腕疼吗？");
        questionMap52.put(3, "3.睡觉手腕弯着，早上醒来手指僵硬、发麻吗？");
        dto52.setMap(questionMap52);
        WAN_ZHOU_MAP.put(5, dto52);


        MajorJointsDTO dto62 = new MajorJointsDTO();
        dto62.setTitle("手腕内侧");
        dto62.setReport("手腕侧边韧带劳损、尺骨茎突磨损，手腕偏斜负重、撑地发力导致");
        Map<Integer, String> questionMap62 = new HashMap<>();
        questionMap62.put(1, "1.手腕靠近小拇指这边骨头按压疼吗？");
        questionMap62.put(2, "2.手掌往小指方向歪、撑地起身，手腕侧边刺痛吗？");
        // This entry has no third question, unlike the other areas.
        dto62.setMap(questionMap62);
        WAN_ZHOU_MAP.put(6, dto62);

        MajorJointsDTO dto71 = new MajorJointsDTO();
        dto71.setTitle("手腕掌心中间整片");
        dto71.setReport("手指屈肌腱劳损、掌心筋膜紧张，长期重复抓握、受凉诱发");
        Map<Integer, String> qu7 = new HashMap<>();
        qu7.put(1, "手腕掌心连接手指的整片位置发紧酸胀吗？");
        qu7.put(2, "2.用力握拳、反复屈伸手指，手腕掌心牵扯疼吗？");
        qu7.put(3, "冷水洗手、受凉后，握拳僵硬疼痛感加重吗？");
        dto71.setMap(qu7);
        WAN_ZHOU_MAP.put(7, dto71);


        // Catalog for the lumbar-hip part label. eightMajorJoints and getReport both select it by
        // that exact string.
        YAO_MAP = new HashMap<>();
        MajorJointsDTO dto8 = new MajorJointsDTO();
        Map<Integer, String> questionMap13 = new HashMap<>();
        questionMap13.put(1, "肋骨下方、后腰上方这块经常发酸发胀吗？");
        questionMap13.put(2, "2.长时间低头久坐、弯腰干活之后，这里疼得更明显吗？");
        questionMap13.put(3, "3.挺直腰、向后舒展后腰时，这块有拉扯难受的感觉吗？");
        dto8.setTitle("上腰段");
        dto8.setReport("腰背筋膜上段、后腰浅层肌肉劳损，长期驼背、受凉、扭腰引发代偿酸痛");
        dto8.setMap(questionMap13);
        YAO_MAP.put(1, dto8);

        MajorJointsDTO dto23 = new MajorJointsDTO();
        dto23.setTitle("中下腰椎");
        dto23.setReport("腰肌劳损、腰椎关节错位、轻度腰间盘膨出");
        Map<Integer, String> questionMap23 = new HashMap<>();
        questionMap23.put(1, "1.腰带对应的后腰位置持续发酸、发疼吗？");
        questionMap23.put(2, "2.弯腰捡东西、久坐刚站起来的一瞬间，后腰会刺痛吗？");
        questionMap23.put(3, "3.用手按压后腰骨头两边，肌肉发硬、一按就疼吗？");
        dto23.setMap(questionMap23);
        YAO_MAP.put(2, dto23);

        MajorJointsDTO dto33 = new MajorJointsDTO();
        dto33.setTitle("腰骶结合处");
        dto33.setReport("腰底韧带劳损、腰五骶一椎间盘不适，翘腿、拖地、骨盆前倾诱发疼痛");
        Map<Integer, String> questionMap33 = new HashMap<>();
        questionMap33.put(1, "1.腰最底下、屁股上方凹进去的地方疼吗？");
        questionMap33.put(2, "久坐、躺床上翻身的时候，这块扯着牵拉疼吗？");
        questionMap33.put(3, "走路久了腰底部发沉，还连带屁股一起酸胀吗？");
        dto33.setMap(questionMap33);
        YAO_MAP.put(3, dto33);

        MajorJointsDTO dto43 = new MajorJointsDTO();
        dto43.setTitle("腰椎棘突正中");
        dto43.setReport("后腰中间韧带发炎、长期弓背塌腰造成韧带劳损");
        Map<Integer, String> questionMap43 = new HashMap<>();
        questionMap43.put(1, "1.后腰正中间这条骨头，用手按压有痛感吗？");
        questionMap43.put(2, "长时间弯腰，或是刻意向后仰腰时，骨头缝刺痛吗？");
        questionMap43.put(3, "3.睡硬床平躺，后腰中间被硌到后难受加重吗？");
        dto43.setMap(questionMap43);
        YAO_MAP.put(4, dto43);

        MajorJointsDTO dto53 = new MajorJointsDTO();
        dto53.setTitle("腰侧方");
        dto53.setReport("腰侧肌肉痉挛、歪坐、高低腿导致单侧腰部代偿劳损");
        Map<Integer, String> questionMap53 = new HashMap<>();
        questionMap53.put(1, "1.左右两侧腰窝经常拉扯酸胀吗？");
        questionMap53.put(2, "单侧侧身弯腰、单手提重物时，一边腰扯着疼吗？");
        questionMap53.put(3, "3.长期侧躺睡觉，受压一侧腰部僵硬酸痛吗？");
        dto53.setMap(questionMap53);
        YAO_MAP.put(5, dto53);

        MajorJointsDTO dto63 = new MajorJointsDTO();
        dto63.setTitle(" 髋前侧腹股沟");
        dto63.setReport("大腿根胯部肌肉紧张、髋关节前侧滑膜发炎，久蹲、爬坡诱发疼痛");
        Map<Integer, String> questionMap63 = new HashMap<>();
        questionMap63.put(1, "大腿根里面凹陷处闷闷胀痛吗？");
        questionMap63.put(2, "2.深蹲、抬腿、久坐起身时，大腿根扯着刺痛吗？");
        questionMap63.put(3, "3.做弓步向前压腿，胯骨前面牵拉难受吗？");
        dto63.setMap(questionMap63);
        YAO_MAP.put(6, dto63);

        MajorJointsDTO dto72 = new MajorJointsDTO();
        dto72.setTitle("髋外侧大转子");
        dto72.setReport("胯外侧滑囊发炎、臀部外侧肌肉劳损，长期侧睡、走路外八引发");
        Map<Integer, String> questionMap7 = new HashMap<>();
        questionMap7.put(1, "胯外侧突出的那块骨头，轻轻按压就疼吗？");
        questionMap7.put(2, "2.侧躺压住胯骨时，刺痛感会明显加重吗？");
        questionMap7.put(3, "走路、上下台阶，胯外侧酸胀还放射到大腿吗？");
        dto72.setMap(questionMap7);
        YAO_MAP.put(7, dto72);

        MajorJointsDTO dto81 = new MajorJointsDTO();
        dto81.setTitle("髋后侧臀深处");
        dto81.setReport("臀部深层肌肉痉挛、坐骨神经受刺激，久坐盘腿诱发不适");
        Map<Integer, String> questionMap8 = new HashMap<>();
        questionMap8.put(1, "1.屁股里面深处隐隐胀痛吗？");
        questionMap8.put(2, "2.久坐、跷二郎腿之后，屁股深处一条筋扯着大腿后侧发麻疼吗？");
        questionMap8.put(3, "3.拉伸臀部的时候，深层有明显牵拉痛感吗？");
        dto81.setMap(questionMap8);
        YAO_MAP.put(8, dto81);
    }


    /**
     * Stores the user's therapy selection. Only the item with number 3 in the submitted list
     * matters here, and the other items are ignored.
     */
    @PostMapping("/score")
    public ResultData<String> score(HttpServletRequest request, @RequestBody List<SpeakVO> vos) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }

        // Keeps the items whose number is 3. If none is present, the request fails with a
        // data-error ServiceException and nothing is written.
        List<SpeakVO> collect = vos.stream().filter(e -> e.getNo() == 3).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            throw new ServiceException("数据错误");
        }

        // When several items carry number 3, only the first one in list order is used.
        SpeakVO speakVO = collect.get(0);
        List<String> options = speakVO.getOptions();

        // Options are stored as one comma-separated string. For example, options ["A", "C"] are
        // saved as "A,C", and an empty option list is saved as "".
        String join = String.join(",", options);
        // Reads the row fresh from the database and changes only therapy, so the other columns
        // keep their stored values when updateById writes the row back.
        MobileAppUser appUser = mobileAppUserMapper.selectById(currentUser.getId());
        appUser.setTherapy(join);
        mobileAppUserMapper.updateById(appUser);
        return ResultData.success();
    }


    /**
     * Saves the 4S rating and the evaluation result for the current user. Only these two fields
     * are copied from the request body, so any other MobileAppUser fields it carries are not
     * written.
     */
    @PostMapping("/save4SRating")
    public ResultData save4S(HttpServletRequest request, @RequestBody MobileAppUser user) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }
        // The row comes from the database rather than from the body, so the user cannot be
        // switched by sending another id.
        MobileAppUser appUser = mobileAppUserMapper.selectById(currentUser.getId());
        appUser.setFoursRating(user.getFoursRating());
        appUser.setEvaluationResult(user.getEvaluationResult());
        mobileAppUserMapper.updateById(appUser);
        return ResultData.success();
    }


    /**
     * Returns the current user's full MobileAppUser row as stored, including fields written by
     * score and save4S.
     */
    @GetMapping("/getRating")
    public ResultData<MobileAppUser> getRating(HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }
        MobileAppUser appUser = mobileAppUserMapper.selectById(currentUser.getId());
        // Builds the response by hand with code 200 so that the row can be carried as data. If
        // selectById finds no row, data is null.
        ResultData<MobileAppUser> data = new ResultData<>();
        data.setData(appUser);
        data.setCode(200);
        return data;
    }


    private Map<Integer, JSONObject> scoreMap() {
        Map<Integer, JSONObject> map = new HashMap<>();
        JSONObject one = new JSONObject();
        one.put("A", 2);
        one.put("B", 8);
        one.put("C", 12);
        map.put(1, one);


        JSONObject two = new JSONObject();
        two.put("A", 0);
        two.put("B", 4);
        two.put("C", 15);
        map.put(2, two);

        JSONObject three = new JSONObject();

        three.put("A", 0);
        three.put("B", 4);
        three.put("C", 15);
        three.put("D", 0);
        three.put("E", 0);
        map.put(3, three);
        return map;
    }


    /**
     * Records one questionnaire submission. The part label chooses the catalog, the area number
     * chooses the DTO, and each joint answer becomes one DiaRecord tagged with a shared batch
     * number.
     */
    @PostMapping("/eightMajorJoints")
    public ResultData eightMajorJoints(HttpServletRequest request, @RequestBody EightMajorJointsVO vo) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "登录已过期");
        }

        List<DiaRecord> records = new ArrayList<>();
        // A 16-digit random numeric string, generated once per request. Every record from this
        // submission carries it, which lets the rows of one questionnaire be grouped together
        // later.
        String s = RandomStringUtils.randomNumeric(16);
        // Pick the question catalog of the submitted body part; shoulder is the fallback
        Map<Integer, MajorJointsDTO> jointsMap = JOINTS_DTO_MAP1;
        if ("腱鞘指关节".equals(vo.getPart())) {
            jointsMap = JOINTS_DTO_MAP2;
        } else if ("腕肘关节".equals(vo.getPart())) {
            jointsMap = WAN_ZHOU_MAP;
        } else if ("腰髋关节".equals(vo.getPart())) {
            jointsMap = YAO_MAP;
        }
        // The area number is the catalog key. For example, part set to the wrist-elbow label with
        // area 4 selects the wrist-outer DTO, and its title and question map are then used for
        // every record.
        MajorJointsDTO dto = jointsMap.get(vo.getArea());
        Map<Integer, String> map = dto.getMap();
        // Each entry carries a question number and the patient's response. An empty list produces
        // no records, and an empty batch is then passed to insert.
        List<EightMajorJointsVO.Joints> joints = vo.getJoints();
        // The lambda adds to records and reads dto, map and the batch number. Lambdas can only
        // capture effectively final locals, and this is why these are plain locals assigned once.
        joints.forEach(j -> {
            DiaRecord diaRecord = new DiaRecord();
            diaRecord.setPart(vo.getPart());
            // Stores the human-readable area title rather than the numeric area, so the record
            // stays readable even if catalog keys change.
            diaRecord.setArea(dto.getTitle());
            // Converts the answer's number to its full question text. A number the area does not
            // define, such as 4, or 3 for wrist-elbow area 6, stores a null question.
            diaRecord.setQuestion(map.get(j.getNumber()));
            diaRecord.setBatchNumber(s);
            diaRecord.setResponse(j.getPatientResponse());
            diaRecord.setAppUserId(currentUser.getId());
            records.add(diaRecord);
        });

        // All records of the batch go to the mapper in one call, so they are written together
        // after the loop has built every row.
        diaRecordMapper.insert(records);
        return ResultData.success();
    }


    /**
     * Returns the report text for one part and area. No user is resolved here, so this lookup does
     * not depend on login.
     */
    @PostMapping("/getReport")
    public ResultData<String> getReport(@RequestBody EightMajorJointsVO vo) {
        ResultData<String> data = new ResultData<>();
        data.setCode(200);
        // Unlike eightMajorJoints, where any unknown label falls back to the shoulder catalog, the
        // shoulder label has to match exactly here.
        switch (vo.getPart()) {
            case "肩关节": {
                MajorJointsDTO dto = JOINTS_DTO_MAP1.get(vo.getArea());
                data.setData(dto.getReport());
                return data;
            }
            case "腱鞘指关节": {
                MajorJointsDTO dto1 = JOINTS_DTO_MAP2.get(vo.getArea());
                data.setData(dto1.getReport());
                return data;
            }
            case "腕肘关节": {
                MajorJointsDTO dto2 = WAN_ZHOU_MAP.get(vo.getArea());
                data.setData(dto2.getReport());
                return data;
            }
            case "腰髋关节": {
                MajorJointsDTO dto3 = YAO_MAP.get(vo.getArea());
                data.setData(dto3.getReport());
                return data;
            }
            // An unrecognised part label returns a plain success with no report text, not an
            // error.
            default:
                return ResultData.success();

        }
    }
}
