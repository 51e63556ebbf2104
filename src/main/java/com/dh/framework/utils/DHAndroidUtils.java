/*
 * Reports whether a package is installed. getPackageInfo succeeds for a known package and throws
 * NameNotFoundException otherwise, which becomes false.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class DHAndroidUtils {

    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
