/*
 * Row linking an openid to a Long sessionId and the sessionTime timestamp.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class WxUserSession {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String openid;
    private Long sessionId;
    private LocalDateTime sessionTime;
}
