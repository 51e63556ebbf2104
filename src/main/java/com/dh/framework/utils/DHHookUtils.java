package com.dh.framework.utils;

import com.dh.logsdk.log.Log;

public class DHHookUtils {

    /**
     * Loads the class and returns what its static getInstance() gives, or null when the class or
     * the method is missing or fails.
     */
    public static Object getClassSingleton(String className) {
        try {
            return Class.forName(className).getMethod("getInstance").invoke(null);
        } catch (Exception | LinkageError e) {
            Log.d("no singleton in " + className + ": " + e);
            return null;
        }
    }
}
