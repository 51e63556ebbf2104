package com.dh.server;

import android.content.Context;

import com.dh.framework.DHFramework;

/**
 * Server addresses, all from config: "dh_serverUrl" is the SDK server, other names (such as
 * "faqHost") are looked up as they are.
 */
public class DHUrl {
    public static final String SERVER_URL = "dh_serverUrl";

    /** The SDK server endpoint that links accounts to other services (the FAQ's token exchange). */
    public static String linkedInfoUrl(Context context) {
        return sdkUrl(context, "/sdk/linkedinfo");
    }

    public static String loginUrl(Context context) {
        return sdkUrl(context, "/sdk/login/verify");
    }

    public static String orderUrl(Context context) {
        return sdkUrl(context, "/sdk/order/create");
    }

    public static String verifyOrderUrl(Context context) {
        return sdkUrl(context, "/sdk/order/verify");
    }

    /** The config address of that name, or def when config has none. */
    public static String queryUrl(Context context, String name, String def) {
        String url = DHFramework.getInstance().getConf(context).DATA.getString(name);
        return url == null || url.isEmpty() ? def : url;
    }

    private static String sdkUrl(Context context, String path) {
        return queryUrl(context, SERVER_URL, "") + path;
    }
}
