/*
 * Appointment row extended for display with the physio name, store name and address, and the whole
 * TimeSlots row.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.MobileAppointments;
import cn.draravik.entity.po.TimeSlots;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AppointmentsVO5 extends MobileAppointments {

    private String physioName;

    private String storeName;

    private String storeAddress;

    private TimeSlots timeSlots;
}
