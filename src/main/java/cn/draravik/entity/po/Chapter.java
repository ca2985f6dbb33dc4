/*
 * Row keyed by a database-generated chapterId, linked to a course by courseId, with an integer
 * videoDuration.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class Chapter {
    @TableId(type = IdType.AUTO)
    private Integer chapterId;
    private Integer courseId;
    private Integer videoDuration;
}
