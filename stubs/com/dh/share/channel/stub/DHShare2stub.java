/*
 * Stand-in for a share network's channel (the networks' own SDKs are outside services this build
 * cannot have). It shares nothing: each call answers status 0 with what it was given, so that
 * "dh_shareName" = "stub", or the variable channel naming stub / DHShare2stub, reaches it.
 */
package com.dh.share.channel.stub;

import android.app.Activity;
import android.content.Intent;

import com.dh.callback.IDHSDKCallback;
import com.dh.share.ShareChannel;

import java.util.HashMap;
import java.util.IdentityHashMap;

public class DHShare2stub extends ShareChannel {
    private static final DHShare2stub INSTANCE = new DHShare2stub();
    /** The request code of the last activity result handed on to this channel. */
    public int lastRequestCode = -1;

    public static DHShare2stub getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(Activity activity, IDHSDKCallback dhCallback) {
        answer(dhCallback, "init ok");
    }

    @Override
    public void shareLinks(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback) {
        answer(dhCallback, "link " + data);
    }

    @Override
    public void sharePhoto(Activity activity, HashMap<String, Object> data, IDHSDKCallback dhCallback) {
        answer(dhCallback, "photo " + data);
    }

    @Override
    public void shareVideo(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback) {
        answer(dhCallback, "video " + data);
    }

    @Override
    public void shareMultiMedia(Activity activity, IdentityHashMap<String, String> data, IDHSDKCallback dhCallback) {
        answer(dhCallback, "multimedia " + data);
    }

    @Override
    public void like(Object obj, String objectId, int objectType, IDHSDKCallback dhCallback) {
        answer(dhCallback, "like " + objectId + " " + objectType);
    }

    @Override
    public void gameInvite(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback) {
        answer(dhCallback, "invite " + data);
    }

    @Override
    public void gameInviteBestowal(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback) {
        answer(dhCallback, "bestowal " + data);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        lastRequestCode = requestCode;
    }

    @Override
    public String sdkVersion() {
        return "stub-1.0";
    }

    private void answer(IDHSDKCallback dhCallback, String msg) {
        if (dhCallback != null) {
            dhCallback.onDHSDKResult(0, 0, msg);
        }
    }
}
