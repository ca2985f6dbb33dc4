/*
 * Dictionary entry keyed by a generated dictCode, holding a value under a dictType with a status
 * string.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class SysDict {
    @TableId(type = IdType.AUTO)
    private Integer dictCode;
    private String dictType;
    private String dictValue;
    private String status;
}
