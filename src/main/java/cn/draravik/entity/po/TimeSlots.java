/*
 * Row mapping a slot code to its start time. LocalTime carries no date, so one row serves every
 * day.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalTime;

@Data
public class TimeSlots {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String slotCode;
    private LocalTime startTime;
}
