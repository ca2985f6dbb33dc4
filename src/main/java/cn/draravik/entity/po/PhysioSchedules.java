/*
 * Row tying a physio to a time slot code, with a maxBookings count and an integer active value.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class PhysioSchedules {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer physioId;
    private String timeSlotCode;
    private Integer maxBookings;
    private Integer active;
}
