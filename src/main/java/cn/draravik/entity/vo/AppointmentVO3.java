package cn.draravik.entity.vo;

import lombok.Data;

import java.time.LocalDate;

// availability of one date: "有号" / "无号", slots still open, places still open
@Data
public class AppointmentVO3 {

    private LocalDate scheduleDate;

    private String hasAvailable;

    private Integer availableSlotsCount;

    private Integer totalAvailableCount;
}
