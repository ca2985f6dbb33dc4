package cn.draravik.constant;

/**
 * The type Wx constant.
 */
public class WxConstant {
    
    
    /**
     * 获取微信access_token地址
     */
    public static final String GET_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/stable_token";

    /**
     * 微信登录地址
     */
    public static final String APPLET_LOGIN_URL = "https://api.weixin.qq.com/sns/jscode2session";
    
    /**
     * 微信登录验签
     */
    public static final String APPLET_LOGIN_SIGN = "applet-auth";

    /**
     * 微信小程序token
     */
    public static final String CACHE_TOKEN_KEY = "jk-applet-";

    /**
     * 微信支付请求头认证类型
     */
    public static final String authorization_type = "WECHATPAY2-SHA256-RSA2048 ";

    /**
     * 微信accessToken
     */
    public static final String WX_ACCESS_TOKEN = "access_token";
}
