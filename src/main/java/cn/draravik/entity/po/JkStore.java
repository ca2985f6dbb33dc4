/*
 * Store row with name, address, type and status, a huifuId string and a BigDecimal
 * profitSharingPercentage.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class JkStore {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String storeName;
    private String address;
    private String type;
    private String status;
    private String huifuId;
    private BigDecimal profitSharingPercentage;
}
