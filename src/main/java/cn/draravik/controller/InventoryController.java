/*
 * Serves create, update, delete and paged query endpoints for inventory statistic rows, backed
 * directly by the MyBatis-Plus mapper. The remaining quantity is computed on the server from stock
 * and outbound quantities whenever a row is added or updated.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.InventoryStatistics;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.entity.vo.UniPage;
import cn.draravik.mapper.InventoryStatisticsMapper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDate;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each endpoint works directly on the mapper, with no service layer in between.
 */
@RestController
@RequestMapping("/applet/inventory")
public class InventoryController {
    @Resource
    InventoryStatisticsMapper inventoryStatisticsMapper;


    @PostMapping("/getStatistics")
    public Page<InventoryStatistics> page(@RequestBody UniPage<InventoryStatistics> uniPage) {
        // Paging settings come from the request wrapper, and the filter conditions from the lambda
        // below.
        Page<InventoryStatistics> page = uniPage.getPage();
        LambdaQueryWrapper<InventoryStatistics> queryWrapper = uniPage.buildQueryWrapper(query -> {
            LambdaQueryWrapper<InventoryStatistics> wrapper = new LambdaQueryWrapper<>();
            // Filters are optional: type is matched only when present, productName by substring
            // only when not blank.
            wrapper.eq(query.getType() != null, InventoryStatistics::getType, query.getType());
            wrapper.like(StringUtils.isNotBlank(query.getProductName()), InventoryStatistics::getProductName, query.getProductName());
            // Newest first; createTime holds only a date, so rows from the same day are not
            // ordered among themselves.
            wrapper.orderByDesc(InventoryStatistics::getCreateTime);
            return wrapper;
        });
        return inventoryStatisticsMapper.selectPage(page, queryWrapper);
    }
    @PostMapping("/addStatistics")
    public ResultData addStatistics(@RequestBody InventoryStatistics statistics) {
        // Remaining quantity is stock minus outbound, e.g. 50 − 12 = 38; any remainingQuantity
        // sent by the client is overwritten.
        statistics.setRemainingQuantity(statistics.getQuantityInStock()-statistics.getOutboundQuantity());
        // The creation date is today's date, set by the server.
        statistics.setCreateTime(LocalDate.now());
        inventoryStatisticsMapper.insert(statistics);
        return ResultData.success();
    }
    @PostMapping("/updateStatistics")
    public ResultData updateStatistics(@RequestBody InventoryStatistics statistics) {
        // Recomputed from the submitted stock and outbound values so the stored remainder matches
        // them; createTime is not changed.
        statistics.setRemainingQuantity(statistics.getQuantityInStock()-statistics.getOutboundQuantity());
        inventoryStatisticsMapper.updateById(statistics);
        return ResultData.success();
    }

    @PostMapping("/deleteStatistics")
    public ResultData deleteStatistics(@RequestParam("id") Integer id) {
        // Deletes by the id query parameter and reports success whether or not a row matched.
        inventoryStatisticsMapper.deleteById(id);
        return ResultData.success();
    }
}
