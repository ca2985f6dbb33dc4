/*
 * Exposes clinic work log records through three POST endpoints: a paged, filtered list, an insert,
 * and an update by id. Each endpoint calls ClinicWorkLogMapper directly. The list builds its
 * filter through UniPage.buildQueryWrapper, passing a lambda that receives the query object q
 * carried in the request body.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.ClinicWorkLog;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.entity.vo.UniPage;
import cn.draravik.mapper.ClinicWorkLogMapper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDate;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/clinic")
public class ClinicWorkLogController {

    @Resource
    private ClinicWorkLogMapper clinicWorkLogMapper;

    @PostMapping("/list")
    public Page<ClinicWorkLog> list(@RequestBody UniPage<ClinicWorkLog> uniPage){
        Page<ClinicWorkLog> page = uniPage.getPage();
        // A blank name or phone number in q skips that LIKE condition, so an empty filter returns
        // every row with the newest create time first.
        LambdaQueryWrapper<ClinicWorkLog> queryWrapper = uniPage.buildQueryWrapper(q -> {
            LambdaQueryWrapper<ClinicWorkLog> qw = new LambdaQueryWrapper<>();
            qw.like(StringUtils.isNotBlank(q.getName()), ClinicWorkLog::getName, q.getName());
            qw.like(StringUtils.isNotBlank(q.getPhoneNumber()), ClinicWorkLog::getPhoneNumber, q.getPhoneNumber());
            qw.orderByDesc(ClinicWorkLog::getCreateTime);
            return qw;
        });
        return clinicWorkLogMapper.selectPage(page, queryWrapper);
    }

    @PostMapping("/addLog")
    public ResultData addLog(@RequestBody ClinicWorkLog clinicWorkLog){
        // Only a missing create time is set to today's date; a date sent by the client is kept.
        if (clinicWorkLog.getCreateTime() == null){
            clinicWorkLog.setCreateTime(LocalDate.now());
        }
        clinicWorkLogMapper.insert(clinicWorkLog);
        return ResultData.success();
    }

    @PostMapping("/editLog")
    public ResultData editLog(@RequestBody ClinicWorkLog clinicWorkLog){
        // Matches the row by the id in the body; success is returned whatever updateById reports.
        clinicWorkLogMapper.updateById(clinicWorkLog);
        return ResultData.success();
    }

}
