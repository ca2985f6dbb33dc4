/*
 * Serves paged combo listings for the applet, filtered by a channel id read from a request header
 * and by device. A combo with a null channel id or a null device id counts as general, so each
 * filter ORs in that null case. listByDevice takes one optional device id and sorts by ascending
 * price. getCombos first loads every device of a store, then limits combos to those device ids
 * plus device-less ones, with an optional name match.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.Combo;
import cn.draravik.entity.po.Device;
import cn.draravik.entity.vo.UniPage;
import cn.draravik.service.ComboService;
import cn.draravik.service.DeviceService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/combo")
public class ComboController {
	private static final Logger log = LoggerFactory.getLogger(ComboController.class);
	@Resource
	private ComboService comboService;
	@Resource
	private DeviceService deviceService;

	@GetMapping("/listByDevice")
	public Page<Combo> list(UniPage uniPage, @RequestParam(value = "deviceId", required = false) String deviceId,HttpServletRequest request) {
		// Servlet header lookup ignores case, so this read and the "channelId" read in getCombos
		// find the same header.
		String channelId = request.getHeader("channelID");
		log.info("从请求体中获取到的channelId={}",channelId);
		// Current page and size are copied from UniPage as given.
		Page<Combo> page = new Page<>();
		page.setCurrent(uniPage.getCurrentPage());
		page.setSize(uniPage.getPageSize());

		// 优先根据channelId查询
		if (StringUtils.isNotBlank(channelId)) {
			// With a channel header, a row must match that channel or have none, and must match
			// the device id or have none. A blank deviceId drops the equality test from the second
			// group.
			return comboService.page(page, new LambdaQueryWrapper<Combo>()
				.and(w -> w.eq(Combo::getChannelId, channelId)  // channelId匹配
					.or().isNull(Combo::getChannelId)) // channelId为空，表示通用
				.and(w -> w.eq(StringUtils.isNotBlank(deviceId), Combo::getDeviceId, deviceId)
					.or().isNull(Combo::getDeviceId)) // deviceId为空，表示通用套餐
				.orderByAsc(Combo::getComboPrice)  // 按照价格从低到高排序
			);
		}else{
		    // channelId为空 则从deviceId查询
			return comboService.page(page, new LambdaQueryWrapper<Combo>()
				.isNull(Combo::getChannelId) // channelId必须为空
				.and(w -> w.eq(StringUtils.isNotBlank(deviceId), Combo::getDeviceId, deviceId)
					.or().isNull(Combo::getDeviceId)) // deviceId为空，表示通用套餐
				.orderByAsc(Combo::getComboPrice)  // 按照价格从低到高排序
			);
		}

	}

	/**
	 * 根据门店id、套餐名称进行筛选
	 */
	@GetMapping("/getCombos")
	public Page<Combo> getCombos(@RequestParam("storeId") Integer storeId,
								 @RequestParam(value = "comboName", required = false) String comboName,
								 UniPage uniPage,HttpServletRequest request){
		String channelId = request.getHeader("channelId");
		log.info("从请求体中获取到的channelId={}",channelId);

		Page<Combo> page = new Page<>(uniPage.getCurrentPage(), uniPage.getPageSize());
		// The store's devices decide which device-bound combos are eligible.
		List<Device> deviceList = deviceService.list(new LambdaQueryWrapper<Device>().eq(Device::getStoreId, storeId));
		if (CollectionUtils.isNotEmpty(deviceList)) {
			List<String> deviceIdList = deviceList.stream().map(Device::getDeviceId).collect(Collectors.toList());
			// Unlike listByDevice, no sort order is applied. A blank channel header drops the
			// channel equality test, leaving only the null-channel alternative in that group.
			return comboService.page(page, new LambdaQueryWrapper<Combo>()
					.and(wrapper -> wrapper.in(Combo::getDeviceId, deviceIdList).or().isNull(Combo::getDeviceId))
					.like(StringUtils.isNotBlank(comboName), Combo::getComboName, comboName)
					.and(wrapper -> wrapper.eq(StringUtils.isNotBlank(channelId), Combo::getChannelId, channelId)
							.or().isNull(Combo::getChannelId)));
		} else {
			// A store with no devices gets an empty page without querying combos, even though
			// device-less combos would otherwise match.
			page.setRecords(new ArrayList<>());
			return page;
		}
	}

}
