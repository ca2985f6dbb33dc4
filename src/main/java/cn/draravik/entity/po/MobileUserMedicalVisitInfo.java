/*
 * Contact row saved under a mobile user: a name and phone number, an itsDefault integer and a
 * creation timestamp.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class MobileUserMedicalVisitInfo {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer mobileUserId;
    private String name;
    private String phoneNumber;
    private Integer itsDefault;
    private LocalDateTime createTime;
}
