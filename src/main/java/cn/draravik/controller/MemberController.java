/*
 * Returns the membership cost from the dictionary entry whose type is "active_member", and answers
 * "888.00" when no such entry exists. Either way the value is wrapped in a result with code 200.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.SysDict;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.service.SysDictService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/member")
public class MemberController {

    @Resource
    private SysDictService sysDictService;

    @GetMapping("/getCost")
    public ResultData getCost() {
        // getOne expects at most one row of this type, because MyBatis-Plus's default getOne
        // raises an error when several rows match.
        SysDict activeMember = sysDictService.getOne(new LambdaQueryWrapper<SysDict>().eq(SysDict::getDictType, "active_member"));
        ResultData<String> data = new ResultData<>();
        if(activeMember == null){
            data.setData("888.00");
        }else {
            data.setData(activeMember.getDictValue());
        }
        data.setCode(200);
        return data;
    }


}
