/*
 * Carries a user id, a string recharge price and gift amount, and openid.
 */
package cn.draravik.huifupay.vo;

import lombok.Data;

@Data
public class RechargeVO {

    private Integer userId;

    private String rechargePrice;

    private String giftAmount;

    private String openid;
}
