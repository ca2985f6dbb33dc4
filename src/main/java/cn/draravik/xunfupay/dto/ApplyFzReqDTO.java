/*
 * Plain holder for a request with an order number, a merchant number, an original order number and
 * a list of Detail entries. Each Detail has an account number, an integer account type and a
 * Double amount. It has only getters and setters, with no toString and no checks between fields.
 */
package cn.draravik.xunfupay.dto;

import java.util.List;

public class ApplyFzReqDTO {

    /** 分账订单号 */
    private String applyNo;
    /** 分账户商户号 */
    private String mchtNo;
    /** 原交易订单号 */
    private String orderNo;
    /** 分账收款方 可多个*/
    private List<Detail> detail; // 分账收款方

    public String getApplyNo() {
        return applyNo;
    }

    public String getMchtNo() {
        return mchtNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public List<Detail> getDetail() {
        return detail;
    }

    public void setApplyNo(String applyNo) {
        this.applyNo = applyNo;
    }

    public void setMchtNo(String mchtNo) {
        this.mchtNo = mchtNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * Stores the list reference as given. null stays null and an empty list stays empty.
     */
    public void setDetail(List<Detail> detail) {
        this.detail = detail;
    }

    /**
     * 分账明细
     */
    public static class Detail {
        /** 分账收款方账号 */
        private String acctNo; // 分账收款方账号
        /** 分账方类型 */
        private Integer acctType; // 账户类型
        /** 分账金额 */
        private Double amount;

        public void setAcctNo(String acctNo) {
            this.acctNo = acctNo;
        }

        public void setAcctType(Integer acctType) {
            this.acctType = acctType;
        }

        public void setAmount(Double amount) {
            this.amount = amount;
        }

        public String getAcctNo() {
            return acctNo;
        }

        public Integer getAcctType() {
            return acctType;
        }

        public Double getAmount() {
            return amount;
        }
    }
}
