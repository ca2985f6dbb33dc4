/*
 * Course extended with an integer unlock value; equality includes the inherited course fields.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.Course;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CourseVO extends Course {

    private Integer unlock;
}
