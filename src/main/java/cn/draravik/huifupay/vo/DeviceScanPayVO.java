/*
 * Carries a user id, device id, goods description, string amount and openid.
 */
package cn.draravik.huifupay.vo;

import lombok.Data;

@Data
public class DeviceScanPayVO {

    private Integer userId;

    private String deviceId;

    private String goodsDesc;

    private String amount;

    private String openid;
}
