/*
 * Store balance row with balance, availableBalance and freezeBalance, all as BigDecimal.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class StoreAccount {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer storeId;
    private BigDecimal balance;
    private BigDecimal availableBalance;
    private BigDecimal freezeBalance;
}
