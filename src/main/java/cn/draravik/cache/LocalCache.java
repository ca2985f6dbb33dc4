package cn.draravik.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCache {

    // openid -> recognised speech text, written by the speech listener and read by the polling request
    public static final Map<String, String> MESSAGE_QUEUE = new ConcurrentHashMap<>();
}
