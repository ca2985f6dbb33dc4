/*
 * Four answers and a report text, with the person's name, gender, age, phone number, golfingAge
 * and weekFrequency.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class GrfReportVO {

    private String answer1;

    private String answer2;

    private String answer3;

    private String answer4;

    private String report;

    private String name;

    private String gender;

    private Integer age;

    private String phoneNumber;

    private Integer golfingAge;

    private Integer weekFrequency;
}
