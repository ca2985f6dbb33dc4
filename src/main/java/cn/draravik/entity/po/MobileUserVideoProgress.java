/*
 * Row of one user's viewing data for one chapter: spentTime, lastPosition and progress as
 * integers, stamped with updateTime.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class MobileUserVideoProgress {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer mobileUserId;
    private Integer chapterId;
    private Integer spentTime;
    private Integer lastPosition;
    private Integer progress;
    private LocalDateTime updateTime;
}
