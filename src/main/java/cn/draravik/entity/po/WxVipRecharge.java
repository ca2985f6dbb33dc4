/*
 * Recharge row for an openid and an orderId: recharge and present amounts as BigDecimal, an
 * integer payStatus and a creation timestamp.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
public class WxVipRecharge {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String openid;
    private String orderId;
    private BigDecimal rechargeAmount;
    private BigDecimal presentAmount;
    private Integer payStatus;
    private LocalDateTime createTime;
}
