/*
 * One exchange in a session, placed by sort: the user's text and the AI's text.
 */
package cn.draravik.entity.po;

import lombok.Data;

@Data
public class Message {
    private String sessionId;
    private Integer sort;
    private String userMessage;
    private String aiMessage;
}
