/*
 * Lombok @Data pair of an integer id and an answer string.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class SeverityVO {

    private Integer id;

    private String answer;
}
