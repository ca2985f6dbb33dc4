/*
 * Holds the settings bound from configuration keys under the xunfu prefix: app credentials, a set
 * of string settings and two nested groups. Spring creates one bean and fills each top-level field
 * through its setter, while the nested groups are filled inside their pre-built instances. Other
 * beans read the values through the getters. Nothing here validates or defaults a value, so any
 * key missing from configuration leaves its field null.
 */
package cn.draravik.xunfupay.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * As a component this is a singleton bean that Spring Boot binds, so every reader shares the one
 * bound instance.
 */
@Component
@ConfigurationProperties(prefix = "xunfu")
public class XunFuProperties {
    /**
     * Each plain field is assigned by the binder after construction; before binding runs, or when
     * its key is absent, the getter returns null.
     */
    private String appid;
    private String appSecret;
    private String baseApi;
    private String bindWxAppidApi;
    private String uploadFileTokenApi;
    private String uploadFileApi;
    private String paySuccessCallback;
    private String placeOrderApi;
    /**
     * Final and created up front: there is no setter, so the binder fills this existing instance
     * from keys such as xunfu.bigBusiness.mchtNo or, in relaxed form, xunfu.big-business.mcht-no.
     */
    private final BigBusiness bigBusiness = new BigBusiness();
    /**
     * Follows the same pattern as bigBusiness and is bound from keys under xunfu.fenzhang.
     */
    private final Fenzhang fenzhang = new Fenzhang();

    public String getAppid() {
        return appid;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getBaseApi() {
        return baseApi;
    }

    public String getBindWxAppidApi() {
        return bindWxAppidApi;
    }

    public String getUploadFileTokenApi() {
        return uploadFileTokenApi;
    }

    public String getUploadFileApi() {
        return uploadFileApi;
    }

    public String getPaySuccessCallback() {
        return paySuccessCallback;
    }

    public String getPlaceOrderApi() {
        return placeOrderApi;
    }

    public BigBusiness getBigBusiness() {
        return bigBusiness;
    }

    public Fenzhang getFenzhang() {
        return fenzhang;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setBaseApi(String baseApi) {
        this.baseApi = baseApi;
    }

    public void setBindWxAppidApi(String bindWxAppidApi) {
        this.bindWxAppidApi = bindWxAppidApi;
    }

    public void setUploadFileTokenApi(String uploadFileTokenApi) {
        this.uploadFileTokenApi = uploadFileTokenApi;
    }

    public void setUploadFileApi(String uploadFileApi) {
        this.uploadFileApi = uploadFileApi;
    }

    public void setPaySuccessCallback(String paySuccessCallback) {
        this.paySuccessCallback = paySuccessCallback;
    }

    public void setPlaceOrderApi(String placeOrderApi) {
        this.placeOrderApi = placeOrderApi;
    }

    /**
     * Nested group of five string settings whose plain setters let the binder assign each one; a
     * key left out of configuration stays null.
     */
    public static class Fenzhang {
        private String openFzApi;
        private String addFzAccountApi;
        private String qianyueApi;
        private String tradeApi;
        private String applyFzApi;

        public String getOpenFzApi() {
            return openFzApi;
        }

        public String getAddFzAccountApi() {
            return addFzAccountApi;
        }

        public String getQianyueApi() {
            return qianyueApi;
        }

        public String getTradeApi() {
            return tradeApi;
        }

        public String getApplyFzApi() {
            return applyFzApi;
        }

        public void setOpenFzApi(String openFzApi) {
            this.openFzApi = openFzApi;
        }

        public void setAddFzAccountApi(String addFzAccountApi) {
            this.addFzAccountApi = addFzAccountApi;
        }

        public void setQianyueApi(String qianyueApi) {
            this.qianyueApi = qianyueApi;
        }

        public void setTradeApi(String tradeApi) {
            this.tradeApi = tradeApi;
        }

        public void setApplyFzApi(String applyFzApi) {
            this.applyFzApi = applyFzApi;
        }
    }

    /**
     * Nested group of three strings, reachable only through getBigBusiness, which returns the same
     * instance on every call.
     */
    public static class BigBusiness {
        private String mchtNo;
        private String storeNo;
        private String account;

        public String getMchtNo() {
            return mchtNo;
        }

        public String getStoreNo() {
            return storeNo;
        }

        public String getAccount() {
            return account;
        }

        public void setMchtNo(String mchtNo) {
            this.mchtNo = mchtNo;
        }

        public void setStoreNo(String storeNo) {
            this.storeNo = storeNo;
        }

        public void setAccount(String account) {
            this.account = account;
        }
    }
}
