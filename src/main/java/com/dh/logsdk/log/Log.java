/*
 * Writes debug, error and verbose messages to android.util.Log under the tag DHSDK, or under the
 * caller's tag for the two-argument d. String.valueOf turns a null message into "null".
 */
package com.dh.logsdk.log;

/**
 * The SDK's debug log, written to android.util.Log under one tag.
 */
public class Log {
    private static final String TAG = "DHSDK";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void v(String msg) {
        android.util.Log.v(TAG, String.valueOf(msg));
    }
}
