/*
 * Carries an examId together with the submitted answer string.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class GradeExamVO {

    private Integer examId;

    private String answer;
}
