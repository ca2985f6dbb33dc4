/*
 * Serves run-consultation records to the applet. One endpoint pages through all of them, and the
 * other merges a chosen set into a single unsaved RunConsultation that carries only the combined
 * lesion, conclusion and plan texts.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.RunConsultation;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.RunConsultationMapper;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/running")
public class RunningController {
    @Resource
    private RunConsultationMapper runConsultationMapper;

    /**
     * A null wrapper applies no condition, so this pages over the whole table with the given page
     * number and size.
     */
    @GetMapping(value = "/getRunConsults")
    @SuppressWarnings("all")
    public Page<RunConsultation> getRunConsult(@RequestParam("currentPage")Integer currentPage,@RequestParam("pageSize")Integer pageSize){
        Page<RunConsultation> page = new Page<>(currentPage,pageSize);
        return runConsultationMapper.selectPage(page,null);
    }

    @PostMapping(value = "/getRunConsultByIds")
    public RunConsultation getRunConsultByIds(@RequestBody List<Integer> ids){
        // An empty or absent id list is rejected with ServiceException before any query runs.
        if (CollectionUtils.isEmpty(ids)) {
            throw new ServiceException("参数ids不能为空");
        }
        List<RunConsultation> runConsultations = runConsultationMapper.selectByIds(ids);
        RunConsultation consultation = new RunConsultation();
        // Distinct lesions are joined by ";" and distinct conclusions by newlines, both in the
        // order the rows come back.
        String lesion = runConsultations.stream().map(RunConsultation::getLesion).distinct().collect(Collectors.joining(";"));
        consultation.setLesion(lesion);
        String conclusion = runConsultations.stream().map(RunConsultation::getConclusion).distinct().collect(Collectors.joining("\n"));
        consultation.setConclusion(conclusion);
        // Plans come only from the first row of each lesion, because the LinkedHashMap keeps the
        // first record per lesion in encounter order. For example, (knee, P1), (knee, P2), (hip,
        // P3) gives the plan "P1\nP3".
        List<RunConsultation> distinctConsult = runConsultations.stream().collect(Collectors.collectingAndThen(
                Collectors.toMap(RunConsultation::getLesion, Function.identity(), (existing, replacement) -> existing,
                        LinkedHashMap::new), map -> new ArrayList<>(map.values())));
        String plan = distinctConsult.stream().map(RunConsultation::getPlan).distinct().collect(Collectors.joining("\n"));
        consultation.setPlan(plan);
        return consultation;
    }
}
