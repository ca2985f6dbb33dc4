/*
 * Line of an order, linked by the mobileOrderId string, naming store, product and combo ids with a
 * BigDecimal price.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class MobileOrderItem {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String mobileOrderId;
    private Integer storeId;
    private Integer productId;
    private Integer comboId;
    private BigDecimal price;
}
