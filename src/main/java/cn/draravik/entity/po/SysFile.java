/*
 * Row recording a stored file's name, bucket name and url under a generated id.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class SysFile {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String fileName;
    private String bucketName;
    private String url;
}
