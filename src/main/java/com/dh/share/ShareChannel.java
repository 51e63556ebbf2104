/*
 * Gives each share network a base class whose default actions refuse. Each share, like and invite
 * method that a subclass leaves alone logs an error and answers the caller's callback. A channel
 * therefore only has to supply init and the kinds it supports. Activity results are ignored, and
 * the SDK version is empty unless a subclass overrides them.
 */
package com.dh.share;

import android.app.Activity;
import android.content.Intent;

import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * One share network. A channel overrides the kinds it supports; any other kind answers the given
 * callback with status 1, not supported.
 */
public abstract class ShareChannel {

    /**
     * This is the only abstract member, so it is the one method every channel must write.
     */
    public abstract void init(Activity activity, IDHSDKCallback dhCallback);

    public void shareLinks(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback) {
        notSupported("shareLinks", dhCallback);
    }

    public void sharePhoto(Activity activity, HashMap<String, Object> data, IDHSDKCallback dhCallback) {
        notSupported("sharePhoto", dhCallback);
    }

    public void shareVideo(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback) {
        notSupported("shareVideo", dhCallback);
    }

    public void shareMultiMedia(Activity activity, IdentityHashMap<String, String> data, IDHSDKCallback dhCallback) {
        notSupported("shareMultiMedia", dhCallback);
    }

    public void like(Object obj, String objectId, int objectType, IDHSDKCallback dhCallback) {
        notSupported("like", dhCallback);
    }

    public void gameInvite(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback) {
        notSupported("gameInvite", dhCallback);
    }

    public void gameInviteBestowal(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback) {
        notSupported("gameInviteBestowal", dhCallback);
    }

    /**
     * Does nothing by default, so any result sent to a channel that doesn't override this is
     * dropped.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * An empty string means no version is known.
     */
    public String sdkVersion() {
        return "";
    }

    /**
     * Logs under the subclass's simple name. If a callback was given, it answers with type 0 and
     * the message "<method> not supported". A null callback gets only the log line.
     */
    private void notSupported(String method, IDHSDKCallback dhCallback) {
        Log.e(getClass().getSimpleName() + " does not support " + method);
        if (dhCallback != null) {
            dhCallback.onDHSDKResult(0, 1, method + " not supported");
        }
    }
}
