/*
 * Exposes three POST endpoints under /applet/doubao that each build a pair of prompt strings, pass
 * them to doubaoService.drawConclusion, and turn the model's reply into a ResultData. getAnswer
 * and severity reduce the free-text reply to a status code or a "000"/"111" flag by looking for
 * bracketed tokens. getReport returns the reply text unchanged. The controller keeps no state
 * beyond the injected service.
 */
package cn.draravik.controller;

import cn.draravik.entity.vo.QuestionAnswerVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.entity.vo.SeverityVO;
import cn.draravik.exception.ServiceException;
import cn.draravik.service.impl.DoubaoServiceImpl;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/doubao")
public class DoubaoAIController {
    private static final Logger log=LoggerFactory.getLogger(DoubaoAIController.class);
    @Resource
    private DoubaoServiceImpl doubaoService ;


    @PostMapping("/getAnswer")
    public ResultData getAnswer(@RequestBody QuestionAnswerVO vo){
        log.info("进入getAnswer接口，AI判断回答---------------");
        // input1 carries the question and answer, and input2 limits the reply to exactly 【相干】
        // (relevant) or 【不相干】 (not relevant).
        String input1 = String.format("问题：%s？回答：%s", vo.getQuestion(), vo.getAnswer());
        String input2 = "请判断：回答和问题是否相干？只需要回答【相干】或【不相干】，不要多余文字。";
        // 调用 doubaoService 的 drawConclusion 方法
        String result = doubaoService.drawConclusion(input1, input2);
        ResultData data=new ResultData();
        // The match is exact, so any other reply gives 300, including 【不相干】, a reply with extra
        // words, or "【相干】。" with a trailing full stop.
        if("【相干】".equals(result )){
            data.setCode(200);
        }else {
            data.setCode(300);
        }
        return  data;
    }
    @PostMapping("/severity")
    public ResultData<String> severity(@RequestBody SeverityVO vo){
        if(Objects.isNull(vo)){
            throw  new ServiceException("requestBody cannot empty");
        }
        // Only ids 6 and 8 have a prompt, so every other id is rejected before any AI call.
        if (vo.getId() != 6 && vo.getId() != 8) {
            throw  new ServiceException("无效ID");
        }
        ResultData<String> data=new ResultData<>();

        // The code is 200 for both branches, and the verdict travels in the data flag instead.
        data.setCode(200);
        String input2;
        if (vo.getId() == 6) {
            input2 = "请判断：回答内容包含的时间是否小于或等于一个月？只需要回答【yes】或【no】，不要多余文字";
            String input1 = String.format("回答内容：%s", vo.getAnswer());
            String s = doubaoService.drawConclusion(input1, input2);
            log.info("ai回复：{}",s);
            // contains rather than equals, so 【yes】 anywhere in a longer reply still counts. "000"
            // means the stated time is within one month. "111" covers 【no】 and any reply that
            // lacks the token.
            if (s.contains("【yes】")) {
                data.setData("000");
            }else {
                data.setData("111");
            }
            return data;
        }
        if(vo.getId()==8){
           input2 = "假设回复内容是患者回复疼痛程度情况的，" +
                    "请判断：回复内容的疼痛程度是否是轻度或者比轻度更轻？只需要回答【yes】或【no】，不要多余文字";
                    String input1 = String.format("回复内容：%s", vo.getAnswer());
                    String s = doubaoService.drawConclusion(input1, input2);
                    log.info("豆包返回：{}",s);
                    // Same mapping as id 6: "000" when the described pain is judged mild or
                    // milder, "111" otherwise.
                    if (s.contains("【yes】")) {
                        data.setData("000");
                    }else {
                        data.setData("111");
                    }
                    return data;
        }
        throw new ServiceException("系统异常");
    }

    @PostMapping("/getReport")
    public ResultData<String> getReport(@RequestBody String text){

        // The raw request body becomes input1, and the reply is returned with code 200 whatever it
        // contains.
        String input2 = "请你将上述这句话用尽可能简洁的文字总结出来";
        // 调用 doubaoService 的 drawConclusion 方法
        String conclusion = doubaoService.drawConclusion(text, input2);
        ResultData<String> data=new ResultData<>();
        data.setCode(200);
        data.setData(conclusion);
        return data;
    }
}
