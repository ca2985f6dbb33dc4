/*
 * Row of a session's QA JSON, symptom summary and AI diagnosis text. No field carries @TableId.
 */
package cn.draravik.entity.po;

import lombok.Data;

@Data
public class Conversation {
    private String sessionId;
    private String userId;
    private String qaJson;
    private String symptomSummary;
    private String aiDiagnosis;
}
