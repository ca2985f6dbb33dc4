/*
 * One question-and-answer pair, both held as strings.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class GrfdialogueVO {

    private String question;

    private String answer;
}
