package cn.draravik.entity.dto;

import com.alibaba.fastjson2.JSON;
import lombok.Data;

// WeChat Pay v3 JSAPI order body; the field names are the JSON names
@Data
public class WxPayPlaceOrder {

    private String mchid;

    private String appid;

    private String description;

    private String out_trade_no;

    private String time_expire;

    private String notify_url;

    private Amount amount;

    private Payer payer;

    // the exact JSON that is signed and sent
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    @Data
    public static class Amount {

        private Integer total;
    }

    @Data
    public static class Payer {

        private String openid;
    }
}
