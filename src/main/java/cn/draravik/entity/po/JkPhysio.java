/*
 * Physio row linked to a store by storeId, with name, phone, an integer audit value and a status
 * string.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class JkPhysio {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer storeId;
    private String physioName;
    private String physioTel;
    private Integer audit;
    private String status;
}
