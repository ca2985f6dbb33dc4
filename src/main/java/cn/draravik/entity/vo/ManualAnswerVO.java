/*
 * Lombok @Data carrier pairing a message string with a number string.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class ManualAnswerVO {

    private String message;

    private String number;
}
