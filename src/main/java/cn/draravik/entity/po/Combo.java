/*
 * Row for a combo tied to a channelId and deviceId, with a name, an image string and a BigDecimal
 * price kept exact in decimal.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class Combo {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String channelId;
    private String deviceId;
    private BigDecimal comboPrice;
    private String comboName;
    private String image;
}
