package com.dh.plugin;

import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;

import java.util.Arrays;

public class StackPrintUtils {

    /** Logs the calling method and its arguments, and gives back the callback as it is. */
    public static IDHSDKCallback callFunc(IDHSDKCallback callback, Object... args) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String caller = stack.length > 2 ? stack[2].getClassName() + "." + stack[2].getMethodName() : "?";
        Log.d(caller + Arrays.toString(args));
        return callback;
    }
}
