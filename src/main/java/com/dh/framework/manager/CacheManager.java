package com.dh.framework.manager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values shared between the plug-ins in this process: config, the verified login, the game user.
 */
public class CacheManager {
    private static final ConcurrentHashMap<String, String> CACHE = new ConcurrentHashMap<>();

    /** The value stored under key, "" when there is none. */
    public static String getString(String key) {
        String value = CACHE.get(key);
        return value == null ? "" : value;
    }

    public static void putString(String key, String value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
