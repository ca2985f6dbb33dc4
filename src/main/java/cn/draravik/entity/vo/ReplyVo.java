/*
 * Carries a type, content, session id, integer sort and openid.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class ReplyVo {

    private String type;

    private String content;

    private String sessionId;

    private Integer sort;

    private String openid;
}
