/*
 * Appointment row linking a mobile user, a daily schedule entry and a physio. It holds the visit
 * date and time slot code, the patient's name and phone, the paid amount, an integer payStatus
 * beside a string status, a remark, a treatRating and an evaluation.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Data
public class MobileAppointments {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String appointmentNo;
    private Integer mobileUserId;
    private Integer dailyScheduleId;
    private Integer physioId;
    private LocalDate visitDate;
    private String timeSlotCode;
    private String patientName;
    private String patientPhone;
    private BigDecimal payAmount;
    private Integer payStatus;
    private String status;
    private String remark;
    private Integer treatRating;
    private String evaluation;
    private LocalDateTime createdAt;
}
