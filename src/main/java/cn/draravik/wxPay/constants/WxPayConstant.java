/*
 * Holds a query-parameter key used when building WeChat Pay request URLs.
 */
package cn.draravik.wxPay.constants;

public class WxPayConstant {
    //商户id
    public static final String MCHID = "mchid";
}
