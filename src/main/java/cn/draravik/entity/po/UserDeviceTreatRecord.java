/*
 * Row linking a deviceId string to a userId, with a creation timestamp and a generated id.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class UserDeviceTreatRecord {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String deviceId;
    private Integer userId;
    private LocalDateTime createTime;
}
