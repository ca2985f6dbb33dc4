/*
 * Carries a user id, goods description, order amount as a string and openid.
 */
package cn.draravik.huifupay.dto;

import lombok.Data;

@Data
public class HuifuPlaceOrderParamBaseDTO {

    private Integer userId;

    private String goodsDesc;

    private String placeOrderAmount;

    private String openid;
}
