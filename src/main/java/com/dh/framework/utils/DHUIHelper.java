/*
 * Shows a short toast from any thread: runOnUiThread runs it at once on the UI thread, or queues
 * it there otherwise.
 */
package com.dh.framework.utils;

import android.app.Activity;
import android.widget.Toast;

public class DHUIHelper {

    public static void ShowToast(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
