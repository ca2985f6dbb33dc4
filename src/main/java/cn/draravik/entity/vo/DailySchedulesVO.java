package cn.draravik.entity.vo;

import lombok.Data;

import java.time.LocalDate;
import java.time.LocalTime;

// one bookable slot of a physio's day; storeId is only a request filter
@Data
public class DailySchedulesVO {

    private Integer dailyScheduleId;

    private Integer physioId;

    private Integer storeId;

    private LocalDate scheduleDate;

    private String timeSlotCode;

    private LocalTime startTime;

    private String status;
}
