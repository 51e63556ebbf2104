package com.dh.framework.utils;

import android.content.Context;

import com.dh.framework.DHFramework;

public class DHMetaDataUtils {

    /** The int meta-data value of that key, 0 when absent. */
    public static int getInt(Context context, String key) {
        return DHFramework.getInstance().getConf(context).DATA.getInt(key);
    }
}
