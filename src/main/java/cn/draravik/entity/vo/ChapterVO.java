/*
 * Chapter extended with an integer progress; equality also compares the inherited chapter fields.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.Chapter;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ChapterVO extends Chapter {

    private Integer progress;
}
