/*
 * Reads device facts for reports: SIM operator, a hashed device id, model, brand, OS release and
 * network type. The getters return strings and never null. A missing service or value becomes "",
 * "none", or the text "null" where String.valueOf is applied.
 */
package com.dh.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DHDeviceUtils {

    /** The SIM's operator code (MCC and MNC), "" without one. */
    public static String GetPhoneIESI(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    /** MD5 of the device's ANDROID_ID, in hex. */
    public static String getDeviceMD5(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // String.valueOf makes a null ANDROID_ID hash the text "null". MD5 gives 16 bytes, so
            // the result is always 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x gives each byte two lowercase digits: a byte of 10 gives "0a", and a
                // negative byte is shown unsigned, so -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String GetPhoneModelName() {
        // A null field comes back as the text "null", and the same holds for brand and release
        // below.
        return String.valueOf(Build.MODEL);
    }

    public static String GetBrand() {
        return String.valueOf(Build.BRAND);
    }

    public static String GetSystemVersionRelsase() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    /** The active network's type name, such as WIFI or MOBILE, "none" when offline. */
    public static String GetNetTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        String name = info == null ? null : info.getTypeName();
        return name == null ? "none" : name;
    }
}
