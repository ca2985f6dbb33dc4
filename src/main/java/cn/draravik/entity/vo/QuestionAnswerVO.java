/*
 * Lombok @Data pair of a question string and its answer string.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class QuestionAnswerVO {

    private String question;

    private String answer;
}
