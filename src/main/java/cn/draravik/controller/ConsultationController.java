/*
 * Handles the online consultation endpoints of the mini-program. A logged-in user submits answers,
 * and saveRecord builds a diagnosis text from the selected pain-area parameters and four answers,
 * asks doubaoService for a precautions text, stores a UserConsultationRecord with a generated
 * batch number and a random drug price, and returns a prescription view. Records can later be
 * listed for their owner or paged for a caller found in the physio table, read back as a
 * prescription, and updated with signature URLs. checkRecordAccess is shared by the read and
 * signature endpoints and runs before any field of the loaded record is used. Each endpoint
 * resolves the caller through JkSecurityUtil.getCurrentUser on the request.
 */
package cn.draravik.controller;

import cn.hutool.core.date.DateUtil;
import cn.draravik.entity.dto.ElectronicSignatureDTO;
import cn.draravik.entity.po.ClinicWorkLog;
import cn.draravik.entity.po.JkPhysio;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.TreatParameter;
import cn.draravik.entity.po.UserConsultationRecord;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.entity.vo.UniPage;
import cn.draravik.entity.vo.UserConsultationRecordVO;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.ClinicWorkLogMapper;
import cn.draravik.mapper.JkPhysioMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.mapper.TreatParameterMapper;
import cn.draravik.mapper.UserConsultationRecordMapper;
import cn.draravik.service.impl.DoubaoServiceImpl;
import cn.draravik.utils.JkSecurityUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description 线上问诊模块相关接口
 */
@RestController
@RequestMapping("/applet/consultation")
public class ConsultationController {
    
    /**
     * Used here only to log the precautions text produced in saveRecord.
     */
    private static final Logger log = LoggerFactory.getLogger(ConsultationController.class);
    
    /**
     * Consultation record table: saveRecord inserts into it, electronicSignature updates it, and
     * the other endpoints read it.
     */
    @Resource
    private UserConsultationRecordMapper consultationRecordMapper;
    /**
     * drawConclusion receives a text and an instruction; saveRecord either compares the reply with
     * "yes" or "no" or stores it as it is.
     */
    @Resource
    private DoubaoServiceImpl doubaoService;
    /**
     * Looked up once for each id in painAreaNo to obtain its part and symptom name.
     */
    @Resource
    private TreatParameterMapper treatParameterMapper;
    /**
     * Reloads the user row that supplies the phone number, gender and age for prescriptions.
     */
    @Resource
    private MobileAppUserMapper mobileAppUserMapper;
    /**
     * A row whose physioTel equals the caller's phone number marks the caller as a
     * physiotherapist.
     */
    @Resource
    private JkPhysioMapper jkPhysioMapper;
    /**
     * Supplies the medicalTreatment text, matched by phone number and record creation date.
     */
    @Resource
    private ClinicWorkLogMapper clinicWorkLogMapper;
    
    /**
     * 问诊结束，签名
     */
    @PostMapping("/electronicSignature")
    public ResultData electronicSignature(HttpServletRequest request, @RequestBody ElectronicSignatureDTO signatureDTO){
        // selectById returns null for an unknown id; checkRecordAccess turns that case into a 403
        // before any setter runs.
        UserConsultationRecord consultationRecord = consultationRecordMapper.selectById(signatureDTO.getId());
        checkRecordAccess(request, consultationRecord);
        // Only the field named by signatureDTO.getName() is overwritten. An unrecognised name
        // leaves all three URLs unchanged, but updateById still runs.
        if ("electronicPrescriptionUrl".equals(signatureDTO.getName())){
            consultationRecord.setElectronicPrescriptionUrl(signatureDTO.getUrl());
        }
        if ("coordinatorSignUrl".equals(signatureDTO.getName())){
            consultationRecord.setCoordinatorSignUrl(signatureDTO.getUrl());
        }
        if ("proofreaderSignUrl".equals(signatureDTO.getName())){
            consultationRecord.setProofreaderSignUrl(signatureDTO.getUrl());
        }
        consultationRecordMapper.updateById(consultationRecord);
        return ResultData.success();
    }
    
    /**
     * 保存问诊记录
     */
    @PostMapping("/saveRecord")
    public UserConsultationRecordVO saveRecord(HttpServletRequest request,@RequestBody UserConsultationRecordVO userConsultationRecordVO){
        
        //保存记录
        if (userConsultationRecordVO.getPattern() == null){
            // pattern selects the diagnosis branch below: 1 compares the answers with fixed texts,
            // and any other value sends them to doubaoService.
            throw new ServiceException("pattern???");
        }
        // A null user means the session could not be resolved, and it is reported as 401.
        MobileAppUser user = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(user)){
            throw new ServiceException(401,"登录已过期");
        }
        TreatParameter treatParameter = null;
        //拼接部位，病因
        StringBuilder part = new StringBuilder();
        StringBuilder syName = new StringBuilder();
        // painAreaNo holds one id or a comma-separated list of treat parameter ids. For example,
        // "3,7" with parts A and B gives "A;B;" with a separator after every entry, while "3"
        // alone gives "A". A non-numeric id makes Integer.parseInt throw.
        if (!userConsultationRecordVO.getPainAreaNo().contains(",")){
            //单选
            treatParameter = treatParameterMapper.selectById(Integer.parseInt(userConsultationRecordVO.getPainAreaNo()));
            part.append(treatParameter.getPart());
            syName.append(treatParameter.getSymptomsName());
        }else {
            String[] split = userConsultationRecordVO.getPainAreaNo().split(",");
            for (String s : split) {
                TreatParameter parameter = treatParameterMapper.selectById(Integer.parseInt(s));
                part.append(parameter.getPart()).append(";");
                syName.append(parameter.getSymptomsName()).append(";");
            }
        }
        //模拟批次号
        String number = RandomStringUtils.randomNumeric(10);
        //获取当前时间，拼凑
        String format = DateUtil.format(new Date(), "yyyyMMdd");
        UserConsultationRecord consultationRecord = new UserConsultationRecord();
        // Properties with the same names are copied from the VO first, so the setters that follow
        // override batch number, user id, pain area and the derived fields.
        BeanUtils.copyProperties(userConsultationRecordVO, consultationRecord);
        // The batch number is "JK-", then eight date digits, then ten random digits, 21 characters
        // in all. Uniqueness is not checked.
        number = "JK-" + format + number;
        consultationRecord.setBatchNumber(number);
        //用户信息
        consultationRecord.setUserId(user.getId());
        consultationRecord.setPainArea(part.toString());
        //问答类型
        Map<Integer, String> cqs = userConsultationRecordVO.getCqs();
        // The four diagnosis answers are keyed 11 to 14 in cqs; an absent key yields null.
        String one = cqs.get(11);
        String two = cqs.get(12);
        String three = cqs.get(13);
        String four = cqs.get(14);
        //拼接中医诊断
        StringBuilder cb = new StringBuilder();
        //中医诊断
        if (userConsultationRecordVO.getPattern() == 1){
            //标准问诊
            if (one.equals("怕冷，遇冷加重，热敷舒服") || two.equals("膝盖沉重肿胀，阴天积液加重")){
                cb.append("寒湿痹阻型,");
            }
            if (one.equals("怕热，局部发热，冷敷舒服")){
                cb.append("湿热瘀阻型,");
            }
            if (three.equals("走路、干活后疼得厉害，休息减轻") || four.equals("腰部腿脚无酸软乏力")){
                cb.append("筋脉瘀滞劳损型,");
            }
            // The last type also requires painDuration to equal one of two fixed duration texts.
            if (four.equals("经常腰酸腿软，上下楼无力打软腿") && (userConsultationRecordVO.getPainDuration().equals("一年以上") || userConsultationRecordVO.getPainDuration().equals("三年以上"))){
                cb.append("肝肾亏虚型");
            }
        }else {
            //自主问诊
            //第一道
            String nr = "患者回答：" + one;
            String tsc = "请判断患者回答的内容意思如果是怕冷，遇冷加重，热敷舒服则回复yes；如果是怕热，局部发热，冷敷舒服则回复no；如果都不是则回复false。不要回复其他多余文字";
            String oneCon = doubaoService.drawConclusion(nr, tsc);
            if (oneCon.equals("yes")){
                cb.append("寒湿痹阻型,");
            }
            if (oneCon.equals("no")){
                cb.append("湿热瘀阻型,");
            }
            //第二道
            nr = "患者回答：" + two;
            tsc = "请判断患者回答的内容意思如果是膝盖沉重肿胀，阴天积液加重则回复yes；如果不是则回复no。不要回复其他多余文字";
            String twoCon = doubaoService.drawConclusion(nr, tsc);
            if (twoCon.equals("yes")){
                cb.append("寒湿痹阻型,");
            }
            //第三道
            nr = "患者回答：" + three;
            tsc = "请判断患者回答的内容意思如果是走路、干活后疼得厉害，休息减轻则回复yes；如果不是则回复no。不要回复其他多余文字";
            String threeCon = doubaoService.drawConclusion(nr, tsc);
            if (threeCon.equals("yes")){
                cb.append("筋脉瘀滞劳损型,");
            }
            //第四道
            nr = "患者回答：" + four;
            // As with question one, question four maps "yes" and "no" to two different types.
            tsc = "请判断患者回答的内容意思如果是腰部腿脚无酸软乏力则回复yes；如果是经常腰酸腿软，上下楼无力打软腿则回复no；如果都不是则回复false。不要回复其他多余文字";
            String fourCon = doubaoService.drawConclusion(nr, tsc);
            if (fourCon.equals("yes")){
                cb.append("筋脉瘀滞劳损型,");
            }
            if (fourCon.equals("no")){
                cb.append("肝肾亏虚型");
            }
        }
        //描述
        StringBuilder desc = new StringBuilder();
        // This summary feeds the precautions request. It joins the patient name, symptom names,
        // pain level, induced action, accompanying symptoms and the diagnosis built above.
        desc.append("患者姓名：").append(userConsultationRecordVO.getPatientName()).append(",")
                .append("病因:").append(syName).append(",")
                .append("疼痛等级：").append(userConsultationRecordVO.getLevel()).append(",")
                .append("诱发动作：").append(userConsultationRecordVO.getInducedAction()).append(",")
                .append("伴随症状：").append(userConsultationRecordVO.getSymptoms()).append(",")
                .append("中医诊断：").append(cb);
        String nr = desc.toString();
        String tsc = "上述是患者的病痛信息，请你给出禁忌与注意事项，50字左右";
        // The reply is stored unchanged as taboo, with no length or format check.
        String taboo = doubaoService.drawConclusion(nr, tsc);
        //冗余出处方所需信息
        MobileAppUser user1 = mobileAppUserMapper.selectById(user.getId());
        log.info("taboo:{}",taboo);
        consultationRecord.setTaboo(taboo);
        //随机药品费用
        String drugPrice = getDrugPrice();
        consultationRecord.setDrugPrice(drugPrice);
        //中医诊断
        consultationRecord.setChineseDiagnosis(cb.toString());
        //西药诊断
        consultationRecord.setWesternDiagnosis(syName.toString());
        //科室
        consultationRecord.setDepartment("中医科");
        //手机号
        consultationRecord.setPhoneNumber(user1.getPhoneNumber());
        //创建日期
        consultationRecord.setCreateTime(LocalDate.now());
        consultationRecordMapper.insert(consultationRecord);
        
        //返回中药医嘱
        UserConsultationRecordVO vo = new UserConsultationRecordVO();
        // The VO is copied from the saved record, so it already carries the batch number,
        // diagnoses, taboo and price.
        BeanUtils.copyProperties(consultationRecord, vo);
        //临床诊断
        vo.setClinicalDia(syName.toString());
        //当前日期
        //获取当前月份
        int month = DateUtil.month(new Date()) + 1;
        //获取当前日期
        int day = DateUtil.thisDayOfMonth();
        String string = DateUtil.format(new Date(), "yyyy");
        String currentTime = string+ "年" +month + "月" + day + "日";
        vo.setCurrentTime(currentTime);
        //处方药品费用
        vo.setDrugPrice(drugPrice);
        //性别
        vo.setGender(user1.getGender());
        vo.setAge(user1.getAge());
        vo.setPhoneNumber(user.getPhoneNumber());
        //病情描述
        ClinicWorkLog clinicWorkLog = clinicWorkLogMapper.selectOne(new LambdaQueryWrapper<ClinicWorkLog>().eq(ClinicWorkLog::getPhoneNumber, user1.getPhoneNumber()).eq(ClinicWorkLog::getCreateTime, consultationRecord.getCreateTime()).orderByDesc(ClinicWorkLog::getId).last("limit 1"));
        if (Objects.nonNull(clinicWorkLog)){
            vo.setMedicalTreatment(clinicWorkLog.getMedicalTreatment());
        }
        return vo;
    }
    
    /**
     * 物理治疗师查看处方列表
     */
    @PostMapping("/getPrescriptionList")
    public Page<UserConsultationRecord> getPrescriptionList(HttpServletRequest request, @RequestBody UniPage<UserConsultationRecord> uniPage){
        MobileAppUser user = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(user)){
            throw new ServiceException(401,"登录已过期");
        }
        //查询是否有理疗师身份
        JkPhysio jkPhysio = jkPhysioMapper.selectOne(new LambdaQueryWrapper<JkPhysio>().eq(JkPhysio::getPhysioTel,user.getPhoneNumber()));
        if (Objects.isNull(jkPhysio)){
            throw new ServiceException("暂无理疗师身份信息！");
        }
        //条件
        LambdaQueryWrapper<UserConsultationRecord> lambdaQueryWrapper = uniPage.buildQueryWrapper(query -> {
            LambdaQueryWrapper<UserConsultationRecord> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(StringUtils.isNotBlank(query.getPatientName()), UserConsultationRecord::getPatientName, query.getPatientName());
            wrapper.orderByDesc(UserConsultationRecord::getCreateTime);
            return wrapper;
        });
        //分页
        Page<UserConsultationRecord> page = uniPage.getPage();
        page = consultationRecordMapper.selectPage(page, lambdaQueryWrapper);
        return page;
    }

    /**
     * 查看处方详情
     */
    @GetMapping("/getPrescription")
    public UserConsultationRecordVO prescription(HttpServletRequest request, @RequestParam("id")Integer id){
        UserConsultationRecord userConsultationRecord = consultationRecordMapper.selectById(id);
        // Access is checked before the record is dereferenced; a missing record is rejected here.
        checkRecordAccess(request, userConsultationRecord);
        // Age and gender come from the record owner's user row, not from the caller.
        MobileAppUser user = mobileAppUserMapper.selectById(userConsultationRecord.getUserId());
        UserConsultationRecordVO vo = new UserConsultationRecordVO();
        ClinicWorkLog clinicWorkLog = clinicWorkLogMapper.selectOne(new LambdaQueryWrapper<ClinicWorkLog>().eq(ClinicWorkLog::getPhoneNumber, userConsultationRecord.getPhoneNumber()).eq(ClinicWorkLog::getCreateTime, userConsultationRecord.getCreateTime()).orderByDesc(ClinicWorkLog::getId).last("limit 1"));
        BeanUtils.copyProperties(userConsultationRecord,vo);
        //获取开单日期
        LocalDate billTime = userConsultationRecord.getCreateTime();
        // The LocalDate is converted through Hutool, and the month again gets +1 because it is
        // zero-based.
        int year = DateUtil.year(DateUtil.date(billTime));
        int month = DateUtil.month(DateUtil.date(billTime)) + 1;
        int day = DateUtil.dayOfMonth(DateUtil.date(billTime));
        String currentTime = year+ "年" +month + "月" + day + "日";
        vo.setCurrentTime(currentTime);
        vo.setAge(user.getAge());
        vo.setGender(user.getGender());
        // clinicalDia takes westernDiagnosis, which saveRecord filled with the joined symptom
        // names.
        vo.setClinicalDia(userConsultationRecord.getWesternDiagnosis());
        if (Objects.nonNull(clinicWorkLog)){
            vo.setMedicalTreatment(clinicWorkLog.getMedicalTreatment());
        }
        return vo;
    }
    
    /**
     * 我的处方列表
     * */

    @PostMapping("/getOwnPrescriptionList")
    public Page<UserConsultationRecord> getOwnPrescriptionList(HttpServletRequest request, @RequestBody UniPage<UserConsultationRecord> userConsultationRecord){
        //登录用户身份信息
        MobileAppUser user = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(user)){
            throw new ServiceException(401,"登录已过期");
        }
        // Only the page settings of the body are used. Records are filtered by the caller's user
        // id and sorted newest first.
        Page<UserConsultationRecord> page = userConsultationRecord.getPage();
        LambdaQueryWrapper<UserConsultationRecord> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(UserConsultationRecord::getUserId,user.getId());
        wrapper.orderByDesc(UserConsultationRecord::getCreateTime);
        return consultationRecordMapper.selectPage(page, wrapper);
    }
    
    /**
     * 问诊记录只许本人或理疗师查看、签名
     */
    private void checkRecordAccess(HttpServletRequest request, UserConsultationRecord record){
        MobileAppUser user = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(user)){
            throw new ServiceException(401,"登录已过期");
        }
        // Because && binds tighter than ||, access is refused when the record is missing, or when
        // the caller is not its owner and has no physio row for their phone number. The physio
        // count is queried only for non-owners.
        if (Objects.isNull(record) || !Objects.equals(record.getUserId(), user.getId())
                && jkPhysioMapper.selectCount(new LambdaQueryWrapper<JkPhysio>().eq(JkPhysio::getPhysioTel, user.getPhoneNumber())) == 0){
            throw new ServiceException(403, "无权访问");
        }
    }
    
    /**
     * 生成随机的三位数，且首位不能为0
     */
    private String getDrugPrice(){
        // Draws three random digits and retries while the first digit is zero, which gives a
        // uniform value from 100 to 999. Each draw succeeds with probability 9/10.
        String number;
        //首位不能为零
        while (true){
            //随机3位数
            number = RandomStringUtils.randomNumeric(3);
            if (!number.startsWith("0")){
                break;
            }
        }
        return number;
    }
    
}
