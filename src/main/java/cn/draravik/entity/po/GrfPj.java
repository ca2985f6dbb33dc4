/*
 * Row with a database-generated id and a single price held as BigDecimal.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class GrfPj {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private BigDecimal price;
}
