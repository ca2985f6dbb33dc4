/*
 * Booking request with a dailyScheduleId, a medicalVisitId, a slot code, a pay amount and a
 * remark.
 */
package cn.draravik.entity.vo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class AppointmentVO2 {

    private Integer dailyScheduleId;

    private Integer medicalVisitId;

    private String timeSlotCode;

    private BigDecimal payAmount;

    private String remark;
}
