/*
 * Mutable holder for the fields of a payment notification. Every field is a String, including the
 * amounts and the trade time, so arithmetic or date handling needs explicit parsing by the caller.
 * toString renders the object as JSON with Gson, with keys named exactly after the fields and
 * nulls skipped by Gson's default. No field has a preset, so a partly filled instance serializes
 * only the fields that were set.
 */
package cn.draravik.xunfupay.dto;

import com.google.gson.Gson;

public class PaySuccessCallbackDTO {
    private String mchtNo;
    private String storeNo;
    private String outOrderNo;
    private String orderNo;
    private String confirmCode;
    /**
     * Kept as text, so a value such as "12.50" keeps its decimal form exactly. Parse with
     * BigDecimal before summing to avoid binary rounding.
     */
    private String transAmount;
    /**
     * Format is not checked or parsed here; whatever text was set is returned and serialized
     * unchanged.
     */
    private String tradeTime;
    private String payChannelOrderNo;
    private String channelTradeNo;
    private String openId;
    private String paymentType;
    private String platformCouponAmount;
    private String shopCouponAmount;
    /**
     * The getter, the setter and the Gson output key all use this exact spelling, so renaming the
     * field changes the JSON key.
     */
    private String goodaShopCounponAmount;
    private String subAppId;

    @Override
    public String toString() {
        // A new Gson is built on each call, and fields still null are left out of the result.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getMchtNo() {
        return mchtNo;
    }

    public String getStoreNo() {
        return storeNo;
    }

    public String getOutOrderNo() {
        return outOrderNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getConfirmCode() {
        return confirmCode;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public String getPayChannelOrderNo() {
        return payChannelOrderNo;
    }

    public String getChannelTradeNo() {
        return channelTradeNo;
    }

    public String getOpenId() {
        return openId;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPlatformCouponAmount() {
        return platformCouponAmount;
    }

    public String getShopCouponAmount() {
        return shopCouponAmount;
    }

    public String getGoodaShopCounponAmount() {
        return goodaShopCounponAmount;
    }

    public String getSubAppId() {
        return subAppId;
    }

    public void setMchtNo(String mchtNo) {
        this.mchtNo = mchtNo;
    }

    public void setStoreNo(String storeNo) {
        this.storeNo = storeNo;
    }

    public void setOutOrderNo(String outOrderNo) {
        this.outOrderNo = outOrderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setConfirmCode(String confirmCode) {
        this.confirmCode = confirmCode;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    public void setPayChannelOrderNo(String payChannelOrderNo) {
        this.payChannelOrderNo = payChannelOrderNo;
    }

    public void setChannelTradeNo(String channelTradeNo) {
        this.channelTradeNo = channelTradeNo;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setPlatformCouponAmount(String platformCouponAmount) {
        this.platformCouponAmount = platformCouponAmount;
    }

    public void setShopCouponAmount(String shopCouponAmount) {
        this.shopCouponAmount = shopCouponAmount;
    }

    public void setGoodaShopCounponAmount(String goodaShopCounponAmount) {
        this.goodaShopCounponAmount = goodaShopCounponAmount;
    }

    public void setSubAppId(String subAppId) {
        this.subAppId = subAppId;
    }
}
