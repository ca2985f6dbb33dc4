/*
 * Exposes dictionary rows to the applet through SysDictService: either the entries of one type
 * that have display status, or the list of distinct types.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.SysDict;
import cn.draravik.service.SysDictService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/dict")
public class SysDictController {
    @Resource
    private SysDictService sysDictService;

    @GetMapping("/getDictByType")
    public List<SysDict> getDictByType(@RequestParam("type") String type) {
        // Only rows whose status equals "display" are returned, and rows with any other status
        // stay hidden.
        return sysDictService.list(new LambdaQueryWrapper<SysDict>().eq(SysDict::getDictType, type)
                .eq(SysDict::getStatus, "display"));
    }

    @GetMapping("/getDictType")
    public List<String> getDictType(){
        // Loads every row without a status filter and keeps the distinct types in first-seen
        // order.
        return sysDictService.list().stream().map(SysDict::getDictType).distinct().collect(Collectors.toList());
    }


}
