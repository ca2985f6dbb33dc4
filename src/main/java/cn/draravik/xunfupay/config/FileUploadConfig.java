/*
 * Holds constant endpoint paths and storage names for file-token, upload and upload-signing
 * requests, shared by any code that references them.
 */
package cn.draravik.xunfupay.config;

public interface FileUploadConfig {
    /** 获取文件上传 token */
    String GET_FILE_TOKEN_API_URL = "/auth/v1/get_file_token";
    /** 上传文件 */
    String UPLOAD_FILE_API_URL = "/file/v2/upload_file";
    /** 获取文件签名请求地址 */
    String GET_FILE_SIGN_API_URL = "/fsg/v1/sign/upload";
    /** 附件 bucket */
    String IBOX_EXTRA_BUCKET = "prod-oms-extra-oss";
    /** 第三方机构英文简称小写 */
    String IBOX_EXTRA_APP_PATH = "!!!填写第三方机构英文简称小写";
}
