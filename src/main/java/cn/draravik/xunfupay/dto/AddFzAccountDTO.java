/*
 * Mutable request body describing an account to add: plain getters and setters over string fields,
 * plus a list of name/value Image entries. toString serializes the whole object with Gson, so it
 * returns the JSON form, not a debug summary. Keys match the field names exactly, and under Gson's
 * default settings null fields are left out. Three fields start with preset values that stay in
 * the output unless the matching setter replaces them.
 */
package cn.draravik.xunfupay.dto;

import com.google.gson.Gson;

import java.util.List;

public class AddFzAccountDTO {
    private String acctNo;
    private String userType;
    private String userName;
    private String compNm;
    /**
     * Preset to "1", so this key appears in the JSON even when no caller sets it.
     */
    private String legalCertType = "1";
    private String userCardNo;
    private String userCardStartDate;
    /**
     * Preset end value, kept unless setUserCardEndDate replaces it.
     */
    private String userCardEndDate = "99991231";
    private String acctNm;
    /**
     * Preset to "0", so this key appears in the JSON even when no caller sets it.
     */
    private String acctType = "0";
    private String bankCardNo;
    private String acctBankNo;
    private String acctBankNm;
    private String acctZbankNo;
    private String acctZbankNm;
    private String acctZbankCode;
    private String reservedPhone;
    private String licNo;
    private String licStartDate;
    private String licEndDate;
    private String businessAddressCode;
    private String businessAddress;
    private String regAddressCode;
    private String regAddress;
    private String businessMcc;
    /**
     * Null until setImages is called. Gson then omits the images key entirely rather than writing
     * an empty array.
     */
    private List<Image> images;

    @Override
    public String toString() {
        // A new Gson is built on each call. The output reflects the field values at call time,
        // including the presets.
        Gson json = new Gson();
        return json.toJson(this);
    }

    public String getAcctNo() {
        return acctNo;
    }

    public String getUserType() {
        return userType;
    }

    public String getUserName() {
        return userName;
    }

    public String getCompNm() {
        return compNm;
    }

    public String getLegalCertType() {
        return legalCertType;
    }

    public String getUserCardNo() {
        return userCardNo;
    }

    public String getUserCardStartDate() {
        return userCardStartDate;
    }

    public String getUserCardEndDate() {
        return userCardEndDate;
    }

    public String getAcctNm() {
        return acctNm;
    }

    public String getAcctType() {
        return acctType;
    }

    public String getBankCardNo() {
        return bankCardNo;
    }

    public String getAcctBankNo() {
        return acctBankNo;
    }

    public String getAcctBankNm() {
        return acctBankNm;
    }

    public String getAcctZbankNo() {
        return acctZbankNo;
    }

    public String getAcctZbankNm() {
        return acctZbankNm;
    }

    public String getAcctZbankCode() {
        return acctZbankCode;
    }

    public String getReservedPhone() {
        return reservedPhone;
    }

    public String getLicNo() {
        return licNo;
    }

    public String getLicStartDate() {
        return licStartDate;
    }

    public String getLicEndDate() {
        return licEndDate;
    }

    public String getBusinessAddressCode() {
        return businessAddressCode;
    }

    public String getBusinessAddress() {
        return businessAddress;
    }

    public String getRegAddressCode() {
        return regAddressCode;
    }

    public String getRegAddress() {
        return regAddress;
    }

    public String getBusinessMcc() {
        return businessMcc;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in later toString output.
     */
    public List<Image> getImages() {
        return images;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCompNm(String compNm) {
        this.compNm = compNm;
    }

    /**
     * Passing null removes the "1" preset, and the key then disappears from the JSON.
     */
    public void setLegalCertType(String legalCertType) {
        this.legalCertType = legalCertType;
    }

    public void setUserCardNo(String userCardNo) {
        this.userCardNo = userCardNo;
    }

    public void setUserCardStartDate(String userCardStartDate) {
        this.userCardStartDate = userCardStartDate;
    }

    /**
     * Passing null removes the preset end value, and the key then disappears from the JSON.
     */
    public void setUserCardEndDate(String userCardEndDate) {
        this.userCardEndDate = userCardEndDate;
    }

    public void setAcctNm(String acctNm) {
        this.acctNm = acctNm;
    }

    /**
     * Passing null removes the "0" preset, and the key then disappears from the JSON.
     */
    public void setAcctType(String acctType) {
        this.acctType = acctType;
    }

    public void setBankCardNo(String bankCardNo) {
        this.bankCardNo = bankCardNo;
    }

    public void setAcctBankNo(String acctBankNo) {
        this.acctBankNo = acctBankNo;
    }

    public void setAcctBankNm(String acctBankNm) {
        this.acctBankNm = acctBankNm;
    }

    public void setAcctZbankNo(String acctZbankNo) {
        this.acctZbankNo = acctZbankNo;
    }

    public void setAcctZbankNm(String acctZbankNm) {
        this.acctZbankNm = acctZbankNm;
    }

    public void setAcctZbankCode(String acctZbankCode) {
        this.acctZbankCode = acctZbankCode;
    }

    public void setReservedPhone(String reservedPhone) {
        this.reservedPhone = reservedPhone;
    }

    public void setLicNo(String licNo) {
        this.licNo = licNo;
    }

    public void setLicStartDate(String licStartDate) {
        this.licStartDate = licStartDate;
    }

    public void setLicEndDate(String licEndDate) {
        this.licEndDate = licEndDate;
    }

    public void setBusinessAddressCode(String businessAddressCode) {
        this.businessAddressCode = businessAddressCode;
    }

    public void setBusinessAddress(String businessAddress) {
        this.businessAddress = businessAddress;
    }

    public void setRegAddressCode(String regAddressCode) {
        this.regAddressCode = regAddressCode;
    }

    public void setRegAddress(String regAddress) {
        this.regAddress = regAddress;
    }

    public void setBusinessMcc(String businessMcc) {
        this.businessMcc = businessMcc;
    }

    /**
     * Stores the caller's list reference as given. Later edits to that list appear in toString
     * output, and null drops the key.
     */
    public void setImages(List<Image> images) {
        this.images = images;
    }

    /**
     * One attachment entry, serialized as an object with name and value keys inside the images
     * array.
     */
    public static class Image {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
