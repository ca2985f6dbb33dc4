/*
 * Result of an upload: the sys_file row id, bucket, stored object name and its URL.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class MinioRespVO {

    private Integer id;

    private String bucketName;

    private String fileName;

    private String url;
}
