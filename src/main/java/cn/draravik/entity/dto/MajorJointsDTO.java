/*
 * Pairs a title and report text with a map from integer keys to strings.
 */
package cn.draravik.entity.dto;

import lombok.Data;

import java.util.Map;

@Data
public class MajorJointsDTO {

    private String title;

    private String report;

    private Map<Integer, String> map;
}
