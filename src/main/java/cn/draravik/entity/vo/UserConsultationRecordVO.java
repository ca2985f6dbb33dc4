/*
 * A UserConsultationRecord extended with pattern, pain area, duration, level, symptoms, gender,
 * age and other strings; cqs maps integer keys to strings. Equality includes the inherited record
 * fields.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.UserConsultationRecord;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Map;

@Data
@EqualsAndHashCode(callSuper = true)
public class UserConsultationRecordVO extends UserConsultationRecord {

    private Integer pattern;

    private String painAreaNo;

    private Map<Integer, String> cqs;

    private String painDuration;

    private String level;

    private String inducedAction;

    private String symptoms;

    private String clinicalDia;

    private String currentTime;

    private String gender;

    private Integer age;

    private String medicalTreatment;
}
