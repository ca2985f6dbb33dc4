package cn.draravik.mapper;

import cn.draravik.entity.po.TimeSlots;

/**
 * MyBatis-Plus mapper for TimeSlots, plus the day's last slot (SQL in mapper/TimeSlotsMapper.xml).
 */
public interface TimeSlotsMapper extends UniBaseMapper<TimeSlots> {

    TimeSlots selectLastOne();
}
