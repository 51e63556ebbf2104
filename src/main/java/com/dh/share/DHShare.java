/*
 * Routes share requests from the SDK to one channel plugin chosen by configuration, through a
 * singleton. Each share entry point first runs prepare. prepare reads dh_shareName from the
 * framework config into the static shareName, checks that the config is initialized and the name
 * non-empty, and loads the channel once into channelShare. If prepare fails, the callback gets
 * method 0, code 1 and a message, and the call stops. After a successful prepare, the request and
 * its wrapped callback go to the channel: link and photo shares are posted to the UI thread, and
 * the rest run on the caller's thread. like and sdkVersion rely on a channel cached by an earlier
 * call, and rate does not use the channel at all.
 */
package com.dh.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.utils.DHTextUtils;
import com.dh.logsdk.log.Log;
import com.dh.plugin.StackPrintUtils;
import com.dh.plugin.base.share.DHBaseShare;
import com.dh.share.helper.ShareHelper;

import java.util.HashMap;
import java.util.IdentityHashMap;

public class DHShare extends DHBaseShare {
    /**
     * Created eagerly at class load; getInstance returns whatever this field holds, so callers
     * share one channelShare.
     */
    public static DHShare mDHShare = new DHShare();

    public static DHShare getInstance() {
        return mDHShare;
    }

    /**
     * Overwritten by every prepare with the currently configured name.
     */
    private static String shareName = "";
    /**
     * Set on the first successful load and never reset here, so a later config change cannot swap
     * in another channel.
     */
    private ShareChannel channelShare = null;

    /**
     * Returns true only when a channel matching the configured name is ready. The method argument
     * is echoed as the first callback value, and every caller here passes 0. A null callback makes
     * failures silent.
     */
    private boolean prepare(Context activity, final int method, final IDHSDKCallback dhCallback) {
        DHFramework.DHConfig config = DHFramework.getInstance().getConf(activity);
        shareName = config.DATA.getString("dh_shareName");
        // A config that is not initialized or an empty name is reported as "init params fail",
        // kept apart from the channel load failure below.
        if (!isConfigValid(config, shareName)) {
            if (dhCallback != null) {
                dhCallback.onDHSDKResult(method, 1, "init params fail");
            }
            return false;
        } else {
            if (!loadChannel(shareName)) {
                if (dhCallback != null) {
                    dhCallback.onDHSDKResult(method, 1, "operation fail");
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Loads at most once; after that, only the class-name test is rerun on the cached channel. For
     * the name variable, ShareHelper.loadShare builds
     * com.dh.share.channel.variable.DHShare2variable, whose name contains variable, so this
     * passes. If the configured name later changed, the cached class would no longer match and
     * this would return false.
     */
    private boolean loadChannel(String shareName) {
        if (channelShare == null) {
            channelShare = ShareHelper.loadShare(shareName);
        }
        return channelShare != null && channelShare.getClass().getName().contains(shareName);
    }

    private boolean isConfigValid(DHFramework.DHConfig config, String shareName) {
        return config.isInit() && !DHTextUtils.isEmpty(shareName);
    }

    @Override
    public void init(final Activity activity, IDHSDKCallback dhCallback) {
        if (prepare(activity, 0, dhCallback)) {
            channelShare.init(activity, dhCallback);
        }
    }

    @Override
    public void onActivityResult(final Activity activity, final int requestCode,
                                 final int resultCode, final Intent data) {
        // No callback is passed, so a failed prepare just skips forwarding the result without any
        // report.
        if (prepare(activity, 0, null)) {
            channelShare.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void shareLinks(final Activity activity, final HashMap<String, String> data, final IDHSDKCallback dhCallback) {
        // Whatever StackPrintUtils.callFunc returns is used, in place of dhCallback, both for
        // prepare failures and for the channel call.
        final IDHSDKCallback callback = StackPrintUtils.callFunc(dhCallback, activity, data, dhCallback);
        if (prepare(activity, 0, callback)) {
            Log.d(data.toString());
            // Posted to the activity's UI thread, so off that thread the share runs after this
            // method returns; prepare and logging still run on the caller's thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    channelShare.shareLinks(activity, data, callback);
                }
            });

        }
    }

    @Override
    public void sharePhoto(final Activity activity, final HashMap<String, Object> data, final IDHSDKCallback dhCallback) {
        final IDHSDKCallback callback = StackPrintUtils.callFunc(dhCallback, activity, data, dhCallback);
        if (prepare(activity, 0, callback)) {
            Log.d(data.toString());
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    channelShare.sharePhoto(activity, data, callback);
                }
            });
        }
    }

    @Override
    public void shareVideo(final Activity activity, final HashMap<String, String> data, final IDHSDKCallback dhCallback) {
        final IDHSDKCallback callback = StackPrintUtils.callFunc(dhCallback, activity, data, dhCallback);
        if (prepare(activity, 0, callback)) {
            Log.d(data.toString());
            // Unlike links and photos, called directly on the caller's thread.
            channelShare.shareVideo(activity, data, callback);
        }
    }

    @Override
    public void shareMultiMedia(final Activity activity, final IdentityHashMap<String, String> data, final IDHSDKCallback dhCallback) {
        final IDHSDKCallback callback = StackPrintUtils.callFunc(dhCallback, activity, data, dhCallback);
        if (prepare(activity, 0, callback)) {
            Log.d(data.toString());
            channelShare.shareMultiMedia(activity, data, callback);
        }
    }

    @Override
    public void like(final Object obj, String objectId, int objectType, IDHSDKCallback dhCallback) {
        // Skips prepare, so a channel must already be loaded by an earlier successful call such as
        // init; without one the callback hears a failure.
        IDHSDKCallback callback = StackPrintUtils.callFunc(dhCallback, obj, objectId, objectType, dhCallback);
        Log.d("objectId:" + objectId + ", objectType:" + objectType);
        if (channelShare == null) {
            if (callback != null) {
                callback.onDHSDKResult(0, 1, "operation fail");
            }
            return;
        }
        channelShare.like(obj, objectId, objectType, callback);
    }

    @Override
    public void gameInvite(final Activity activity, final HashMap<String, String> data, final IDHSDKCallback dhCallback) {
        final IDHSDKCallback callback = StackPrintUtils.callFunc(dhCallback, activity, data, dhCallback);
        if (prepare(activity, 0, callback)) {
            Log.d(data.toString());
            channelShare.gameInvite(activity, data, callback);
        }
    }

    @Override
    public void gameInviteBestowal(final Activity activity, final HashMap<String, String> data, IDHSDKCallback dhCallback) {
        final IDHSDKCallback callback = StackPrintUtils.callFunc(dhCallback, activity, data, dhCallback);
        if (prepare(activity, 0, callback)) {
            Log.d(data.toString());
            channelShare.gameInviteBestowal(activity, data, callback);
        }
    }

    @Override
    public void rate(final Activity activity, final HashMap<String, String> data) {
        // Skips prepare and the channel, so the rating dialog works even when no share config or
        // channel exists.
        ShareHelper.rate(activity, data);
    }

    @Override
    public String sdkVersion() {
        // Same precondition as like: channelShare is only set after a successful prepare; until
        // then there is no channel version.
        return channelShare == null ? "" : channelShare.sdkVersion();
    }

    @Override
    public float pluginVersion() {
        return 1.34f;
    }


}
