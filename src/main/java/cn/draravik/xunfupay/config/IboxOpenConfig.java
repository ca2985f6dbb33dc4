package cn.draravik.xunfupay.config;

/**
 * All timeout and idle values are milliseconds: 5000 is a 5 s connect timeout, 30000 a 30 s read
 * timeout, 60000 a 60 s idle time.
 */
public interface IboxOpenConfig {
    /** 机构 id */
    String APP_ID = "YOUR_APP_ID";
    /** 机构 key */
    String APP_SECRET = "YOUR_APP_SECRET";
    /** 签名算法(固定值) */
    String SIGN_ALGORITHM = "SHA-256";

    /** 正式生产环境外联地址前缀 */
    String URL_PREFIX = "https://openapi.imipay.com/api";
    /** HTTPCLIENT 连接池最大连接数 */
    int HTTPCLIENT_MAX_CONNECTIONS = 500;
    /** HTTPCLIENT 连接超时毫秒数 */
    int HTTPCLIENT_CONNECT_TIMEOUT = 5000;
    /** HTTPCLIENT 读取超时毫秒数 */
    int HTTPCLIENT_SOCKET_TIMEOUT = 30000;
    /** HTTPCLIENT 连接池连接存活毫秒数 */
    int HTTPCLIENT_CONNECT_MAX_IDLE_TIME = 60000;
}
