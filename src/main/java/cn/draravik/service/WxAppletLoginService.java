/*
 * Declares an applet login that takes a code and returns a JSON object.
 */
package cn.draravik.service;

import com.alibaba.fastjson2.JSONObject;

public interface WxAppletLoginService {
    JSONObject appletLogin(String code);

}
