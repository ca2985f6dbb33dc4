/*
 * Address row for a mobile user: recipient name, phone and address text, an integer defaultAddr
 * value, and create and update timestamps.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class MobileUserAddress {
    @TableId(type = IdType.AUTO)
    private Integer addressId;
    private Integer mobileUserId;
    private String recipientName;
    private String recipientPhone;
    private String receivingAddress;
    private Integer defaultAddr;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
}
