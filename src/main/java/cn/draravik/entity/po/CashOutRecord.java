/*
 * Row recording one cash-out: a BigDecimal amount, a store ID, an outHuifuId string and a creation
 * timestamp.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
public class CashOutRecord {
    /**
     * Left null on insert; the database assigns it.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;
    private BigDecimal amount;
    private String outHuifuId;
    private Integer storeId;
    private LocalDateTime createTime;
}
