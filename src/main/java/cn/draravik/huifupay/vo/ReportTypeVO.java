/*
 * Lombok @Data holder for a single integer result.
 */
package cn.draravik.huifupay.vo;

import lombok.Data;

@Data
public class ReportTypeVO {

    private Integer result;
}
