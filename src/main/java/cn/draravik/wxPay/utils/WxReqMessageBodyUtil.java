package cn.draravik.wxPay.utils;

public class WxReqMessageBodyUtil {

    /**
     * The string WeChat Pay signs on a callback: timestamp, nonce and body, each followed by a newline.
     */
    public static String buildSignMessage(String timestamp, String nonce, String body) {
        return timestamp + "\n" + nonce + "\n" + body + "\n";
    }
}
