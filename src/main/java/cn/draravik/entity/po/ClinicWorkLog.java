/*
 * Row logging a name, phone number and medicalTreatment text. createTime is a LocalDate, so it
 * carries no time of day.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDate;

@Data
public class ClinicWorkLog {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String name;
    private String phoneNumber;
    private LocalDate createTime;
    private String medicalTreatment;
}
