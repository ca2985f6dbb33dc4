/*
 * Binds properties under the wx prefix. It holds a mini-program appid and secret plus two nested
 * groups, one for order placement (notify URL, order URL, expiry) and one for payment (merchant,
 * certificate and API settings). Spring Boot fills the top-level strings through setters. It fills
 * the nested groups through their own setters, reached via the getters of the final fields.
 */
package cn.draravik.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 微信配置
 */
@Component
@ConfigurationProperties(prefix = "wx")
public class WxProperties {
    /**
     * 小程序配置
     */
    private String appid;
    private String secret;
    /**
     * 地址配置
     */
    private final PlaceOrder placeOrder = new PlaceOrder();
    /**
     * 微信支付配置
     */
    private final Pay pay = new Pay();
    
    public String getAppid() {
        return appid;
    }
    
    public String getSecret() {
        return secret;
    }
    
    /**
     * placeOrder and pay have no setter. Because both fields are final and already initialised,
     * Spring Boot binds wx.place-order.* and wx.pay.* by calling this getter and setting
     * properties on the returned object, so the object itself is never replaced.
     */
    public PlaceOrder getPlaceOrder() {
        return placeOrder;
    }
    
    public Pay getPay() {
        return pay;
    }
    
    public void setAppid(String appid) {
        this.appid = appid;
    }
    
    public void setSecret(String secret) {
        this.secret = secret;
    }
    
    /**
     * Payment settings under wx.pay. Every field is a String, so values such as the API key and
     * certificate serials are kept exactly as configured, with no parsing or checks in this class.
     */
    public static class Pay {
        private String domain;
        private String mchid;
        private String serialNo;
        private String closeOrderApi;
        private String platformCertSerial;
        private String apiV3Key;
        private String orderSearchUri;
        
        
        public String getDomain() {
            return domain;
        }
        
        public String getMchid() {
            return mchid;
        }
        
        public String getSerialNo() {
            return serialNo;
        }
        
        public String getCloseOrderApi() {
            return closeOrderApi;
        }
        
        public String getPlatformCertSerial() {
            return platformCertSerial;
        }
        
        public String getApiV3Key() {
            return apiV3Key;
        }
        
        public String getOrderSearchUri() {
            return orderSearchUri;
        }
        
        public void setDomain(String domain) {
            this.domain = domain;
        }
        
        public void setMchid(String mchid) {
            this.mchid = mchid;
        }
        
        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }
        
        public void setCloseOrderApi(String closeOrderApi) {
            this.closeOrderApi = closeOrderApi;
        }
        
        public void setPlatformCertSerial(String platformCertSerial) {
            this.platformCertSerial = platformCertSerial;
        }
        
        public void setApiV3Key(String apiV3Key) {
            this.apiV3Key = apiV3Key;
        }
        
        public void setOrderSearchUri(String orderSearchUri) {
            this.orderSearchUri = orderSearchUri;
        }
    }
    
    public static class PlaceOrder {
        private String notifyUrl;
        private String placeOrderUrl;
        /**
         * Expiry is a Long whose unit this class does not fix. It stays null when
         * wx.place-order.expire-time is absent, so a caller that unboxes it must handle that case.
         */
        private Long expireTime;
        //属性getter/setter方法
        
        public String getNotifyUrl() {
            return notifyUrl;
        }
        
        public String getPlaceOrderUrl() {
            return placeOrderUrl;
        }
        
        public Long getExpireTime() {
            return expireTime;
        }
        
        public void setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
        }
        
        public void setPlaceOrderUrl(String placeOrderUrl) {
            this.placeOrderUrl = placeOrderUrl;
        }
        
        public void setExpireTime(Long expireTime) {
            this.expireTime = expireTime;
        }
    }
}
