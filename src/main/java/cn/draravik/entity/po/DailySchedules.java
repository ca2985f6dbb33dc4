/*
 * Row for one physio's time slot on one date, holding the capacity maxBookings beside the
 * bookedCount already taken and a status string.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDate;

@Data
public class DailySchedules {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer maxBookings;
    private Integer bookedCount;
    private String status;
    private LocalDate scheduleDate;
    private String timeSlotCode;
    private Integer physioId;
}
