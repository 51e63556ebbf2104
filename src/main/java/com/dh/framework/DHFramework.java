package com.dh.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dh.framework.manager.CacheManager;
import com.dh.logsdk.log.Log;

/**
 * Reads the SDK's config: the application's manifest meta-data.
 */
public class DHFramework {
    private static final DHFramework INSTANCE = new DHFramework();

    public static DHFramework getInstance() {
        return INSTANCE;
    }

    public static class DHConfig {
        public final Bundle DATA;
        private final boolean init;

        DHConfig(Bundle data, boolean init) {
            this.DATA = data;
            this.init = init;
        }

        /** False when the application has no meta-data. */
        public boolean isInit() {
            return init;
        }
    }

    /**
     * Reads the meta-data afresh on each call and puts each value, as a string, into CacheManager.
     */
    public DHConfig getConf(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("no application info: " + e);
        }
        if (metaData == null) {
            return new DHConfig(new Bundle(), false);
        }
        for (String key : metaData.keySet()) {
            CacheManager.putString(key, String.valueOf(metaData.get(key)));
        }
        return new DHConfig(metaData, true);
    }
}
