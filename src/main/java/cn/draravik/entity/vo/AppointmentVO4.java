package cn.draravik.entity.vo;

import lombok.Data;

// availability of one physio on one date, same counts as AppointmentVO3
@Data
public class AppointmentVO4 {

    private Integer physioId;

    private String physioName;

    private String hasAvailable;

    private Integer availableSlotsCount;

    private Integer totalAvailableCount;
}
