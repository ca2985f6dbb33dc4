package cn.draravik.mapper;

import cn.draravik.entity.po.InventoryStatistics;

/**
 * MyBatis-Plus mapper for InventoryStatistics; all CRUD is inherited through UniBaseMapper.
 */
public interface InventoryStatisticsMapper extends UniBaseMapper<InventoryStatistics> {

}
