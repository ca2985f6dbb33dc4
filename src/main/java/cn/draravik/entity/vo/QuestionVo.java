/*
 * A Question plus optionValues, a list of string-to-string maps; equality includes the inherited
 * Question fields.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.Question;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.Map;

@Data
@EqualsAndHashCode(callSuper = true)
public class QuestionVo extends Question {

    private List<Map<String, String>> optionValues;
}
