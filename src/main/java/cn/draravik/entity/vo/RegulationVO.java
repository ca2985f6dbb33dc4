/*
 * Lombok @Data holder for a single list of number strings.
 */
package cn.draravik.entity.vo;

import lombok.Data;

import java.util.List;

@Data
public class RegulationVO {

    private List<String> numbers;
}
