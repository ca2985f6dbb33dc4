/*
 * Serves the applet's read endpoints for physiotherapists, report texts, dietary regulation
 * advice, a scored questionnaire and per-physiotherapist treatment parameters, reading through
 * MyBatis-Plus mappers and one service with no state kept between requests. getFoodTherapy fills
 * the placeholders of a fixed advice template from regulation rows, and uses addDistinct to merge
 * list-like fields when several rows are chosen. physioExams hands out questions with their
 * options split apart, and gradeExam later takes the chosen answers back, maps each correct
 * question to its type and sums the scores stored per type. getReportById and getChuFang both read
 * TreatParameter rows by id.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.ExamScore;
import cn.draravik.entity.po.JkPhysio;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.MobileOrder;
import cn.draravik.entity.po.PhysioExam;
import cn.draravik.entity.po.ReportTemplate;
import cn.draravik.entity.po.SubHealthDietaryRegulation;
import cn.draravik.entity.po.TreatParameter;
import cn.draravik.entity.vo.GradeExamVO;
import cn.draravik.entity.vo.PhysioExamVO;
import cn.draravik.entity.vo.RegulationVO;
import cn.draravik.entity.vo.ReportTemplateVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.entity.vo.UniPage;
import cn.draravik.exception.ServiceException;
import cn.draravik.huifupay.vo.ReportTypeVO;
import cn.draravik.mapper.ExamScoreMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.mapper.PhysioExamMapper;
import cn.draravik.mapper.ReportTemplateMapper;
import cn.draravik.mapper.SubHealthDietaryRegulationMapper;
import cn.draravik.mapper.TreatParameterMapper;
import cn.draravik.service.JkPhysioService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet")
public class PhysioController {
    @Resource
    private JkPhysioService physioService;
    @Resource
    private ReportTemplateMapper reportTemplateMapper;
    @Resource
    private SubHealthDietaryRegulationMapper regulationMapper;
    @Resource
    private PhysioExamMapper examMapper;
    @Resource
    private ExamScoreMapper scoreMapper;
    @Resource
    private MobileOrderMapper mobileOrderMapper;
    @Resource
    private MobileAppUserMapper mobileAppUserMapper;
    @Resource
    private TreatParameterMapper treatParameterMapper;

    /**
     * Pages the audited (audit 1), enabled-status physiotherapists of one store. Only the current
     * page number is copied from UniPage, so the page size is whatever a new Page carries by
     * default.
     */
    @GetMapping(value = "/getPhysios")
    public IPage<JkPhysio> getPhysios(@RequestParam("storeId") Integer storeId,UniPage uniPage){
        Page<JkPhysio> page = new Page<>();
        page.setCurrent(uniPage.getCurrentPage());
        return physioService.getBaseMapper().selectPage(page,new LambdaQueryWrapper<JkPhysio>()
                .eq(JkPhysio::getStoreId,storeId)
                .eq(JkPhysio::getAudit,1)
                .eq(JkPhysio::getStatus,"启用"));
    }


    /**
     * Picks the report by the body's result field. A value of 2 gives a fixed referral paragraph
     * naming the symptom of the TreatParameter with this id, plus a random id from 1 to 13. A
     * value of 1 copies the ReportTemplate with the same id. Any other value throws
     * ServiceException.
     */
    @PostMapping(value = "/getReportById/{id}")
    @SuppressWarnings("all")
    public ReportTemplateVO getReportById(@PathVariable("id") Integer id, @RequestBody ReportTypeVO vo){
        // The parameter row is loaded before the branch, so it is read on every call, even when
        // result is 1 and its text goes unused.
        TreatParameter treatParameter =treatParameterMapper.selectById(id);
        String text = "<p>尊敬的客户您好！经诊断您可能患有"+treatParameter.getSymptomsName()+"，非常理解您正承受着膝关节疼痛带来的不适与困扰，考虑到您目前关节疼痛症状较为严重，为了能精准对症缓解您的病痛，我们现将您的相关情况转接至上一级专业接待机构。那边配备经验更丰富的护理人员与配套诊疗资源，会为您提供更全面、专业且细致优质的诊疗服务，请您稍作等候配合转接。</p>";
        ReportTemplateVO templateVO = new ReportTemplateVO();
        if (vo.getResult() == 2) {
            templateVO.setType(vo.getResult());
            templateVO.setId(randomNum());
            templateVO.setText(text);
            return templateVO;
        }
        if (vo.getResult() == 1) {
            // The same path id is used here as the ReportTemplate key.
            ReportTemplate reportTemplate = reportTemplateMapper.selectById(id);
            // copyProperties fills same-named properties of the VO from the entity, and type is
            // set afterwards so the copy cannot overwrite it.
            BeanUtils.copyProperties(reportTemplate, templateVO);
            templateVO.setType(vo.getResult());
            return templateVO;
        }
        throw new ServiceException("系统异常");
    }

    /**
     * Shuffles the list 1..13 and takes its head, so each value from 1 to 13 is equally likely.
     * For example, a shuffle starting [7, 2, ...] returns 7.
     */
    private Integer randomNum(){
        List<Integer> numbers = new ArrayList<>();
        for(int i = 1; i <= 13; i++) {
            numbers.add(i);
        }
        Collections.shuffle(numbers);
        return numbers.get(0);
    }
    /**
     * With a blank or absent name, the like condition is dropped and every row is returned.
     * Otherwise rows are matched by substring of the symptom description.
     */
    @GetMapping(value = "/getRegulation")
    public List<SubHealthDietaryRegulation> getRegulation(@RequestParam(value = "name",required = false) String name){
        return regulationMapper.selectList(new LambdaQueryWrapper<SubHealthDietaryRegulation>()
                .like(StringUtils.isNotBlank(name),SubHealthDietaryRegulation::getSymptomDescription,name));
    }
    /**
     * Returns null when the body or its id list is empty. One id fills the template straight from
     * that row, while several ids merge their fields into one combined text.
     */
    @PostMapping(value = "/getFoodTherapy")
    public ResultData getFoodTherapy(@RequestBody RegulationVO vo){
        if (Objects.isNull(vo) || CollectionUtils.isEmpty(vo.getNumbers())) {
            return null;
        }
        try {
            // Pauses one second before building the reply. An interruption is only printed, and
            // the method then carries on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ResultData<String> data = new ResultData<>();
        data.setCode(200);
        String s = "根据您的症状以及过往病史的描述，您可能由于{reason}的原因引起的，并且身体可能缺乏{n},建议您做一下{z}，更精准地查出病因。日常食疗建议多补充{f}。{s}";
        List<String> numbers = vo.getNumbers();
        // With a single id, the fruit and vegetable suggestions are joined by ";" and detectAndAdd
        // goes in unchanged, labels included.
        if (numbers.size() == 1) {
            SubHealthDietaryRegulation regulation = regulationMapper.selectById(vo.getNumbers().get(0));
            String f = regulation.getFruitSuggestion() + ";" + regulation.getVegetableSuggestion();
            String result = s.replace("{reason}", regulation.getCommonReasons())
                    .replace("{n}", regulation.getLackNutrients())
                    .replace("{z}", regulation.getDiagnosticReference())
                    .replace("{f}", f)
                    .replace("{s}", regulation.getDetectAndAdd());
            data.setData(result);
        }else {
            List<SubHealthDietaryRegulation> regulations = regulationMapper.selectByIds(numbers);
            List<String> reasons = new ArrayList<>();
            List<String> zd = new ArrayList<>();
            List<String> ns = new ArrayList<>();
            List<String> sgs = new ArrayList<>();
            List<String> vgs = new ArrayList<>();
            List<String> jcbc = new ArrayList<>();
            for (SubHealthDietaryRegulation regulation : regulations) {
                String commonReasons = regulation.getCommonReasons();
                String diagnosticReference = regulation.getDiagnosticReference();
                String vegetableSuggestion = regulation.getVegetableSuggestion();
                String fruitSuggestion = regulation.getFruitSuggestion();
                String lackNutrients = regulation.getLackNutrients();
                // Each field is split on "、" and merged in first-seen order. For example, reasons
                // "A、B" followed by "B、C" yield [A, B, C], which is then joined back with "、".
                addDistinct(commonReasons,reasons);
                addDistinct(diagnosticReference,zd);
                addDistinct(vegetableSuggestion,vgs);
                addDistinct(fruitSuggestion,sgs);
                addDistinct(lackNutrients,ns);
                String detectAndAdd = regulation.getDetectAndAdd();
                String replace = detectAndAdd.replace("检测：", "").replace("补充：", "");
                jcbc.add(replace);
            }
            String r = String.join("、", reasons);
            String n = String.join("、", ns);
            String z = String.join("、", zd);
            // Fruit items are placed before vegetable items in the {f} text.
            sgs.addAll(vgs);
            String f = String.join("、", sgs);
            String jb = "微量元素检测与补充："+String.join("；", jcbc);
            String replace = s.replace("{reason}",r)
                    .replace("{n}",n)
                    .replace("{z}",z)
                    .replace("{f}", f)
                    .replace("{s}", jb);
            data.setData(replace);
        }
        return data;
    }

    @SuppressWarnings("all")
    private void addDistinct(String s,List<String> list){
        // Splits on "、" and appends the parts not already in the list. A string with no separator
        // is appended whole unless already present. For example, list [x] with s "x、y" becomes [x,
        // y].
        if (s.contains("、")) {
            String[] split = s.split("、");
            List<String> item = new ArrayList<>();
            for (String t : split) {
                if (!list.contains(t)) {
                    item.add(t);
                }
            }
            list.addAll(item);
        }else {
            if (!list.contains(s)) {
                list.add(s);
            }
        }
    }


    /**
     * Each question's answer column holds options separated by "&", so "A&B&C" becomes three
     * answers. The correct answer is not copied into the VO. A subject with no questions gives an
     * empty list.
     */
    @PostMapping("/physioExams")
    @SuppressWarnings("all")
    public List<PhysioExamVO> physioExams(@RequestParam("subject") Integer subject){
        List<PhysioExam> physioExams = examMapper.selectList(new LambdaQueryWrapper<PhysioExam>().eq(PhysioExam::getSubject, subject));
        if (CollectionUtils.isEmpty(physioExams)) {
            return new ArrayList<>();
        }
        List<PhysioExamVO> vos = new ArrayList<>();
        for (PhysioExam physioExam : physioExams) {
            PhysioExamVO vo = new PhysioExamVO();
            vo.setId(physioExam.getId());
            vo.setType(physioExam.getType());
            vo.setAnswers(Arrays.asList(physioExam.getAnswer().split("&")));
            vo.setTitle(physioExam.getTitle());
            vos.add(vo);
        }
        return vos;
    }

    /**
     * Blank answers are skipped, and each correct answer adds the score of the ExamScore whose id
     * equals that exam's type. For example, correct answers to two type-3 exams and one type-4
     * exam, with scores 5 and 2, give 5+5+2=12. Empty input or no correct answer gives 0.
     */
    @SuppressWarnings("all")
    @PostMapping(value = "/gradeExam")
    public Integer gradeExam(@RequestBody List<GradeExamVO> examVOS){
        if (CollectionUtils.isEmpty(examVOS)) {
            return 0;
        }
        List<Integer> collect = examVOS.stream().map(GradeExamVO::getExamId).collect(Collectors.toList());
        List<PhysioExam> physioExams = examMapper.selectByIds(collect);
        Map<Integer, PhysioExam> map = physioExams.stream().collect(Collectors.toMap(PhysioExam::getId, Function.identity()));
        List<Integer> list = new ArrayList<>();
        Set<Integer> scored = new HashSet<>();
        for (GradeExamVO examVO : examVOS) {
            if (StringUtils.isBlank(examVO.getAnswer())) {
                continue;
            }
            // scored.add returns false for an exam id already counted, so repeated entries for one
            // question score once. It sits after the equality check, so a wrong earlier entry does
            // not block a later correct one.
            if (map.get(examVO.getExamId()).getCorrectAnswer().equals(examVO.getAnswer()) && scored.add(examVO.getExamId())) {
                list.add(map.get(examVO.getExamId()).getType());
            }
        }
        if (CollectionUtils.isEmpty(list)) {
            return 0;
        }
        // Types are deduplicated only for the lookup; the loop below still adds one score per
        // correct question.
        List<Integer> distInt = list.stream().distinct().collect(Collectors.toList());
        List<ExamScore> scoreList = scoreMapper.selectByIds(distInt);
        Map<Integer, Integer> scoreMap = scoreList.stream().collect(Collectors.toMap(ExamScore::getId, ExamScore::getScore));
        int totalScore = 0;
        for (Integer integer : list) {
            Integer score = scoreMap.get(integer);
            totalScore += score;
        }
        return totalScore;
    }

    /**
     * Walks the physiotherapist's orders, then their distinct users, then each user's painNumber,
     * then the TreatParameter rows. When there are no orders or no users, it returns success().
     */
    @GetMapping(value = "/getChuFang")
    @SuppressWarnings("all")
    public ResultData<List<TreatParameter>> getChuFang(@RequestParam("physioId")Integer physioId){
        List<MobileOrder> wxOrders = mobileOrderMapper.selectList(new LambdaQueryWrapper<MobileOrder>().eq(MobileOrder::getPhysioId, physioId));
        if (CollectionUtils.isEmpty(wxOrders)) {
            return ResultData.success();
        }
        List<Integer> userIds = wxOrders.stream().map(MobileOrder::getMobileUserId).distinct().collect(Collectors.toList());
        List<MobileAppUser> wxUsers = mobileAppUserMapper.selectList(new LambdaQueryWrapper<MobileAppUser>().in(MobileAppUser::getId, userIds));
        if (CollectionUtils.isEmpty(wxUsers)){
            return ResultData.success();
        }
        // Users with a blank pain number contribute nothing.
        List<String> collect = wxUsers.stream().filter(u -> StringUtils.isNotBlank(u.getPainNumber())).map(MobileAppUser::getPainNumber).collect(Collectors.toList());
        List<TreatParameter> list = new ArrayList<>();
        for (String s : collect) {
            // A comma-separated value such as "3,7" loads rows 3 and 7. An id held by several
            // users appears once per user in the result.
            if (s.contains(",")) {
                String[] split = s.split(",");
                for (String p : split) {
                    TreatParameter treatParameter = treatParameterMapper.selectById(p);
                    list.add(treatParameter);
                }
            }else {
                TreatParameter treatParameter = treatParameterMapper.selectById(s);
                list.add(treatParameter);
            }
        }
        ResultData<List<TreatParameter>> data = new ResultData<>();
        data.setCode(200);
        data.setData(list);
        return data;
    }
}
