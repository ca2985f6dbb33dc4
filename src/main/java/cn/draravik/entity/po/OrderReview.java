/*
 * Row attaching review content text to an order through its orderId string.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class OrderReview {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String orderId;
    private String content;
}
