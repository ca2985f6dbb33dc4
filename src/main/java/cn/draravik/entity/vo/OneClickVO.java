/*
 * Lombok @Data carrier holding a code string and an openid.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class OneClickVO {

    private String code;

    private String openid;
}
