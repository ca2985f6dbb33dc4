/*
 * Row linking a device to a store, with status, forcePay, treatStatus and operatingStatus values
 * and a muid.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class Device {
    /**
     * INPUT means nothing is generated: deviceId must be set before insert.
     */
    @TableId(type = IdType.INPUT)
    private String deviceId;
    private Integer storeId;
    private String status;
    private Integer forcePay;
    private Integer treatStatus;
    private Integer operatingStatus;
    private String muid;
}
