/*
 * Row tying a product, by productId, to a type string. JkProductVO carries a list of these.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class ProductCarousel {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer productId;
    private String type;
}
