/*
 * Row linking a mobile user to a course, with an integer status and the buyTime timestamp.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class MobileUserHaveCourse {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer mobileUserId;
    private Integer courseId;
    private Integer status;
    private LocalDateTime buyTime;
}
