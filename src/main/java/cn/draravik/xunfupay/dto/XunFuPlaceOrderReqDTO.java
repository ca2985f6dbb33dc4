/*
 * Mutable order-placement request made of string fields and serialized to JSON by toString through
 * Gson. Only ledgerModel has a preset, "5", which appears in every serialized request unless its
 * setter replaces or nulls it. The other fields are omitted from the JSON until set, following
 * Gson's default null handling.
 */
package cn.draravik.xunfupay.dto;

import com.google.gson.Gson;

public class XunFuPlaceOrderReqDTO {
    private String mchtNo;
    private String storeNo;
    private String outOrderNo;
    /**
     * Stored as text, so the amount is serialized exactly as the caller formatted it, with no
     * rounding or validation.
     */
    private String transAmount;
    private String callbackUrl;
    private String subOpenId;
    private String confirmCode;
    private String subAppId;
    private String subAppIdType;
    /**
     * Preset to "5". setLedgerModel(null) drops the key from the toString output.
     */
    private String ledgerModel = "5";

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

    public String getTransAmount() {
        return transAmount;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getSubOpenId() {
        return subOpenId;
    }

    public String getConfirmCode() {
        return confirmCode;
    }

    public String getSubAppId() {
        return subAppId;
    }

    public String getSubAppIdType() {
        return subAppIdType;
    }

    public String getLedgerModel() {
        return ledgerModel;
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

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setSubOpenId(String subOpenId) {
        this.subOpenId = subOpenId;
    }

    public void setConfirmCode(String confirmCode) {
        this.confirmCode = confirmCode;
    }

    public void setSubAppId(String subAppId) {
        this.subAppId = subAppId;
    }

    public void setSubAppIdType(String subAppIdType) {
        this.subAppIdType = subAppIdType;
    }

    public void setLedgerModel(String ledgerModel) {
        this.ledgerModel = ledgerModel;
    }
}
