/*
 * Query input naming a physio and a date; dateTime is a LocalDate despite its name.
 */
package cn.draravik.entity.vo;

import lombok.Data;

import java.time.LocalDate;

@Data
public class AppointmentVO {

    private Integer physioId;

    private LocalDate dateTime;
}
