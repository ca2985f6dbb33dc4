/*
 * Carries a question id, an integer type, a title and a list of answer strings.
 */
package cn.draravik.entity.vo;

import lombok.Data;

import java.util.List;

@Data
public class PhysioExamVO {

    private Integer id;

    private Integer type;

    private String title;

    private List<String> answers;
}
