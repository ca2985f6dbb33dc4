/*
 * A part and an integer area with a list of joints. Each joint pairs a number with the patient's
 * response text.
 */
package cn.draravik.entity.vo;

import lombok.Data;

import java.util.List;

@Data
public class EightMajorJointsVO {

    private String part;

    private Integer area;

    private List<Joints> joints;

    @Data
    public static class Joints {

        private Integer number;

        private String patientResponse;
    }
}
