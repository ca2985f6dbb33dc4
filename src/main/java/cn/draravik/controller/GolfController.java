/*
 * Handles a golf-injury screening flow under /applet/golf. judgeOne asks the AI whether an answer
 * is on topic. saveCustInfo stores a customer record and returns its id. getReport turns that
 * record plus four patient answers into an AI summary. evaluation records a rating on an
 * appointment. getReport and evaluation first resolve the caller through JkSecurityUtil and
 * continue only when the stored record belongs to that caller: by phone number for customer
 * records, by user id for appointments. getReport also starts a background thread that writes two
 * random numbers to the user's painNumber.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.GolfCustInfo;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.MobileAppointments;
import cn.draravik.entity.vo.GrfReportVO;
import cn.draravik.entity.vo.GrfdialogueVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.GolfCustInfoMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.mapper.MobileAppointmentsMapper;
import cn.draravik.service.impl.DoubaoServiceImpl;
import cn.draravik.utils.JkSecurityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/golf")
public class GolfController {

    private static final Logger log=LoggerFactory.getLogger(GolfController.class);

    @Resource
    private DoubaoServiceImpl doubaoService ;

    @Resource
    private GolfCustInfoMapper golfCustInfoMapper;

    @Resource
    private MobileAppUserMapper mobileAppUserMapper;

    @Resource
    private MobileAppointmentsMapper mobileAppointmentsMapper;

    /**
     * 单条判断 筛查
     * @param vo
     * @return
     */
    @PostMapping("/judgeOne")
    public ResultData judgeOne(@Validated @RequestBody GrfdialogueVO vo){
        ResultData data=new ResultData();

        // 空-判断部位 2-肌肉是否紧张 3-关节活动 4-挥杆是否有不适
        if(StringUtils.isBlank(vo.getQuestion())){
            // With no question, the instruction goes first and the raw answer second, asking
            // whether the answer concerns one of eight body parts. Only an exact "是" (yes) reply
            // gives 200, and anything else gives 300.
            String input1 = "请判断下面的回答是否是肩部，腰部，肘部，手腕，膝关节，髋关节，颈部，踝关节有关这8个部位的内容,只需要回答是或不是。";
            String s = doubaoService.drawConclusion(input1, vo.getAnswer());
            log.info(s);
            // The reply is also printed to standard output wrapped in brackets, in addition to the
            // log line above.
            System.out.println(String.format("【%s】",s));
            if("是".equals(s)){
                data.setCode(200);
                return data;
            }
            data.setCode(300);
            return data;
        }else {
            String question = vo.getQuestion();
            // Codes "2", "3" and "4" are replaced with full question text. Any other non-blank
            // value falls through the default and is used as the question unchanged.
            switch (question){
                case "2":
                    vo.setQuestion("请问您肌肉发紧僵硬吗？");
                    break;
                case "3":
                    vo.setQuestion("请问您关节活动怎么样？");
                    break;
                case "4":
                    vo.setQuestion("请问您挥杆有没有不适症状？");
                    break;
                default:

            }
        }

        // Used by every non-blank question path. Unlike DoubaoAIController, the tokens here have
        // no brackets, so the reply must equal "相干" exactly to give 200.
        String input1 = String.format("问题：%s；回答：%s", vo.getQuestion(), vo.getAnswer());
        String input2 = "请判断：回答和问题是否相干？只需要回答相干或不相干，不要多余文字。";
        String s = doubaoService.drawConclusion(input1, input2);
        if("相干".equals(s)){
            data.setCode(200);
        }else {
            data.setCode(300);
        }
        return data;
    }

    /**
     * 保存客户信息
     * @param custInfo
     * @return
     */
    @PostMapping("/saveCustInfo")
    public ResultData saveCustInfo( @Validated @RequestBody GolfCustInfo custInfo){
        // The id returned here is the key that getReport later uses to look up the record.
        golfCustInfoMapper.insert(custInfo);
        return ResultData.success(custInfo.getId());
    }

    /**
     * 获取报告
     * @param id,request
     * @return
     */
    @PostMapping("/getReport")
    public ResultData<GrfReportVO> getReport(@RequestParam("id")Integer id, HttpServletRequest request, @RequestBody GrfReportVO vo){
        // Checks run in order: no logged-in user gives 401, an unknown id gives a not-found error,
        // and a record whose phone number differs from the user's gives 403.
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (currentUser == null) {
            throw new ServiceException(401, "请重新登录");
        }
        GolfCustInfo golfCustInfo = golfCustInfoMapper.selectById(id);
        if (golfCustInfo == null) {
            throw new ServiceException("客户信息不存在");
        }
        // 客户信息以手机号与当前用户对应
        if (!Objects.equals(golfCustInfo.getPhoneNumber(), currentUser.getPhoneNumber())) {
            throw new ServiceException(403, "无权访问");
        }
        String sex=golfCustInfo.getGender()==0?"女":"男";
        StringBuilder sb=new StringBuilder();
        // Labels and values are joined with no separators, for example "...年龄：40高尔夫球龄：5...", and
        // the four answers follow, joined by commas.
        sb.append("就诊人：").append(golfCustInfo.getCustName()).append("性别：").append(sex)
        .append("年龄：").append(golfCustInfo.getAge()).append("高尔夫球龄：").append(golfCustInfo.getGolfingAge())
        .append("每周打球次数：").append(golfCustInfo.getWeekFrequency())
        .append("患者陈述：").append(vo.getAnswer1()).append(",").append(vo.getAnswer2())
        .append(",").append(vo.getAnswer3()).append(",").append(vo.getAnswer4());
        // 调用AI返回结论
        String conclusion = doubaoService.drawConclusion("请你把下面内容总结成一段话,并且这段话要包括病情分析，比如是得了肩周炎，腰椎间盘突出还是其他什么病，并给出调理建议", sb.toString());
        // The request object is also the response, enriched here with the AI report and the
        // customer's stored fields.
        vo.setReport(conclusion);
        vo.setName(golfCustInfo.getCustName());
        vo.setGender(golfCustInfo.getGender()==0?"女":"男");
        vo.setAge(golfCustInfo.getAge());
        vo.setPhoneNumber(golfCustInfo.getPhoneNumber());
        vo.setGolfingAge(golfCustInfo.getGolfingAge());
        vo.setWeekFrequency(golfCustInfo.getWeekFrequency());

        new Thread(() -> {    // 创建并启动一个新线程

            List<Integer> numbers = new ArrayList<>();
            for (int i = 1; i <= 13; i++) {

                numbers.add(i);
            }
            // Shuffling 1..13 and taking the first two elements always gives two different
            // numbers, for example "7,2".
            Collections.shuffle(numbers);
            // A new entity carrying only the user id and painNumber is passed to updateById.
            MobileAppUser user=new MobileAppUser();
            user.setId(currentUser.getId());
            user.setPainNumber(numbers.get(0)+","+numbers.get(1));
            mobileAppUserMapper.updateById(user);
        }).start();
       return ResultData.success(vo);
    }

    @PostMapping("/evaluation")
    public ResultData evaluation(HttpServletRequest request, @RequestBody MobileAppointments appointments){
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (currentUser == null) {
            throw new ServiceException(401, "请重新登录");
        }
        // A missing appointment and one owned by another user both give 403.
        MobileAppointments own = mobileAppointmentsMapper.selectById(appointments.getId());
        if (own == null || !Objects.equals(own.getMobileUserId(), currentUser.getId())) {
            throw new ServiceException(403, "无权访问");
        }
        // Only the id, rating and evaluation are copied from the request, and the status is forced
        // to "commented", so any other fields sent by the client are not written.
        MobileAppointments app = new MobileAppointments();
        app.setId(appointments.getId());
        app.setTreatRating(appointments.getTreatRating());
        app.setEvaluation(appointments.getEvaluation());
        app.setStatus("commented");
        mobileAppointmentsMapper.updateById(app);
        return ResultData.success();
    }
}
