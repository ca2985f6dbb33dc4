/*
 * Carries a report text with age, gender, a pain number and two code strings; height and weight
 * are kept as strings, not numbers.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class ReportReqVO {

    private String report;

    private Integer age;

    private String height;

    private String weight;

    private String gender;

    private String painNumber;

    private String code1;

    private String code2;
}
