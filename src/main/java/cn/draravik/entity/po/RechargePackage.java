/*
 * Row pairing a recharge price with a gift amount, both held exactly as BigDecimal.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class RechargePackage {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private BigDecimal rechargePrice;
    private BigDecimal giftAmount;
}
