/*
 * Backs the applet's store endpoints. It returns pages of stores with a fixed status, optionally
 * narrowed by type, and looks up a single store by id. It also returns the scan-to-pay price,
 * which is read from one dictionary row. Store queries go through the store service, and the price
 * comes from the dictionary service.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.JkStore;
import cn.draravik.entity.po.SysDict;
import cn.draravik.entity.vo.JkStoreReqVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.entity.vo.UniPage;
import cn.draravik.service.JkStoreService;
import cn.draravik.service.SysDictService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/applet")
@RestController
public class JkStoreController {

    private static final Logger log = LoggerFactory.getLogger(JkStoreController.class);

    @Resource
    private JkStoreService jkStoreService;

    @Resource
    private SysDictService sysDictService;

    /**
     * Paging values and the optional filter arrive in a JSON body rather than as query parameters.
     */
    @PostMapping("/getStores")
    public IPage<JkStore> getStores(@RequestBody UniPage<JkStore> uniPage) {
        Page<JkStore> page = new Page<>();
        page.setCurrent(uniPage.getCurrentPage());
        page.setSize(uniPage.getPageSize());
        LambdaQueryWrapper<JkStore> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(JkStore::getStatus, "营业");
        JkStore jkStore = uniPage.getQueryBody();
        // If the body has no query object, or its type is blank, only the status filter applies.
        if (null != jkStore && StringUtils.isNotBlank(jkStore.getType())) {
            wrapper.eq(JkStore::getType, jkStore.getType());
        }
        // The query runs on the service's mapper directly. The page built above supplies the
        // offset and size.
        return jkStoreService.getBaseMapper().selectPage(page, wrapper);
    }

    @GetMapping("/getStoreById")
    public JkStore getStoreById(@RequestParam("storeId") Integer storeId) {
        return jkStoreService.getById(storeId);
    }
    @PostMapping("/nearest")
    public JkStore nearest(@RequestBody JkStoreReqVO vo) {
       return null;
    }


    @GetMapping("/getScanPayPrice")
    public ResultData getScanPayPrice(@RequestParam(value = "storeId", required = false) Integer storeId,
                                      @RequestParam(value = "deviceId", required = false) String deviceId) {
        // The store and device ids are only logged and do not change the price returned.
        log.info("storeId={},deviceId={}", storeId, deviceId);
        // the price is read from dictionary entry 26
        SysDict sysDict = sysDictService.getById(26);
        ResultData<String> data = new ResultData<>();
        data.setCode(200);
        data.setData(sysDict.getDictValue());
        return data;
    }
}
