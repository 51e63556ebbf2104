package com.dh.log;

/**
 * The SDK's event log: each event is a tag, a code and a JSON body, written to the log.
 */
public class DHLogger {

    public static void d(String tag, String code, String json) {
        android.util.Log.d(tag, code + " " + json);
    }

    public static void e(String tag, String code, String json) {
        android.util.Log.e(tag, code + " " + json);
    }
}
