/*
 * Product row with name, type, status, stock count, sales count, a BigDecimal price, an image
 * string and an exquisite string.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class JkProduct {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String productName;
    private String productType;
    private String productStatus;
    private Integer productStock;
    private BigDecimal productPrice;
    private Integer sales;
    private String exquisite;
    private String productImage;
}
