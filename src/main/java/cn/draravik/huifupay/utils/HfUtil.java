/*
 * Builds a request sequence id: the current time as yyyyMMddHHmmss followed by 18 random digits,
 * 32 characters in all.
 */
package cn.draravik.huifupay.utils;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * hf 工具类
 */
public class HfUtil {
    /**
     * 请求序列号
     */
    public static String getReqSeqId() {
        return DateUtil.format(new Date(), "yyyyMMddHHmmss") + RandomStringUtils.randomNumeric(18);
    }
}
