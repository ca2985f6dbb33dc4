/*
 * Dated stock row for a named product, with an integer type and the quantities in stock, sent out
 * and remaining.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDate;

@Data
public class InventoryStatistics {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer type;
    private String productName;
    private Integer quantityInStock;
    private Integer outboundQuantity;
    private Integer remainingQuantity;
    private LocalDate createTime;
}
