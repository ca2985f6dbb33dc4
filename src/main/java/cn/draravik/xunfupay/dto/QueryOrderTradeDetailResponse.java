/*
 * Mutable holder for a trade-detail query result, with every field, including amounts, dates and
 * statuses, stored as a String. toString serializes it to JSON with Gson, with keys matching the
 * field names and null fields omitted by Gson's default. The class only carries values: it defines
 * no allowed status set and does not relate one amount to another.
 */
package cn.draravik.xunfupay.dto;

import com.google.gson.Gson;

public class QueryOrderTradeDetailResponse {
    private String mchtNo;
    private String tradeMchtNo;
    private String orderNo;
    private String channelOrderNo;
    private String txSubCode;
    private String paymentType;
    /**
     * Compared as raw text by callers; no allowed values are defined here.
     */
    private String status;
    /**
     * The amount fields are independent strings. For example, settleAmount is not derived here
     * from payAmount minus payServiceFee.
     */
    private String payAmount;
    private String payServiceFee;
    private String settleAmount;
    private String payTime;
    private String algoDate;
    private String bizDate;
    /**
     * partStatus and partAmount are stored separately, and nothing here keeps them consistent with
     * status or payAmount.
     */
    private String partStatus;
    private String partAmount;
    private String totalPerkAmount;

    @Override
    public String toString() {
        // A new Gson is built on each call, and fields still null are left out of the result.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getMchtNo() {
        return mchtNo;
    }

    public String getTradeMchtNo() {
        return tradeMchtNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getChannelOrderNo() {
        return channelOrderNo;
    }

    public String getTxSubCode() {
        return txSubCode;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getStatus() {
        return status;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public String getPayServiceFee() {
        return payServiceFee;
    }

    public String getSettleAmount() {
        return settleAmount;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getAlgoDate() {
        return algoDate;
    }

    public String getBizDate() {
        return bizDate;
    }

    public String getPartStatus() {
        return partStatus;
    }

    public String getPartAmount() {
        return partAmount;
    }

    public String getTotalPerkAmount() {
        return totalPerkAmount;
    }

    public void setMchtNo(String mchtNo) {
        this.mchtNo = mchtNo;
    }

    public void setTradeMchtNo(String tradeMchtNo) {
        this.tradeMchtNo = tradeMchtNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setChannelOrderNo(String channelOrderNo) {
        this.channelOrderNo = channelOrderNo;
    }

    public void setTxSubCode(String txSubCode) {
        this.txSubCode = txSubCode;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public void setPayServiceFee(String payServiceFee) {
        this.payServiceFee = payServiceFee;
    }

    public void setSettleAmount(String settleAmount) {
        this.settleAmount = settleAmount;
    }

    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public void setAlgoDate(String algoDate) {
        this.algoDate = algoDate;
    }

    public void setBizDate(String bizDate) {
        this.bizDate = bizDate;
    }

    public void setPartStatus(String partStatus) {
        this.partStatus = partStatus;
    }

    public void setPartAmount(String partAmount) {
        this.partAmount = partAmount;
    }

    public void setTotalPerkAmount(String totalPerkAmount) {
        this.totalPerkAmount = totalPerkAmount;
    }
}
