/*
 * Carries a template id, its text and an integer type.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class ReportTemplateVO {

    private Integer id;

    private String text;

    private Integer type;
}
