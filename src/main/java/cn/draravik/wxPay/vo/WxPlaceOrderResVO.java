/*
 * Holds the six string fields of a place-order answer: payment timestamp, nonce, sign type, pay
 * signature, prepay id and order id, with Lombok @Data generating accessors, equals, hashCode and
 * toString.
 */
package cn.draravik.wxPay.vo;

import lombok.Data;

@Data
public class WxPlaceOrderResVO {

    private String timestamp;

    private String nonceStr;

    private String signType;

    private String paySign;

    private String prepayId;

    private String orderId;
}
