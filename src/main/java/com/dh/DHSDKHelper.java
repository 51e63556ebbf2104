package com.dh;

import android.app.Activity;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;

import java.util.HashMap;

/**
 * Entry to the SDK's shared services.
 */
public class DHSDKHelper {
    private static final DHSDKHelper INSTANCE = new DHSDKHelper();
    private final Analysis analysis = new Analysis();

    public static DHSDKHelper getInstance() {
        return INSTANCE;
    }

    public Analysis getAnalysis() {
        return analysis;
    }

    /**
     * Analytics events. The attribution service is not part of this build: each event is written
     * to the SDK's event log.
     */
    public static class Analysis {
        public void trackEvent(Activity activity, String eventName, HashMap<String, Object> values) {
            DHLogger.d("000000::SDK_CLIENT_EVENT", eventName, DHLogJson.Json().log(DHJsonUtils.toJson(values)).toJson());
        }
    }
}
