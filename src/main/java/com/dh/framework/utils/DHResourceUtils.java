package com.dh.framework.utils;

import android.content.Context;

public class DHResourceUtils {

    /** The app's string resource of that name, or "" when there is none. */
    public static String getString(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
