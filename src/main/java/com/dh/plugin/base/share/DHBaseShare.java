/*
 * Declares the contract a share plug-in fulfils for the game: an init that takes the game's
 * callback, forwarding of activity results, the share, like, invite and rate actions, and two
 * version getters. Every member is abstract, so a subclass must supply all of them, including the
 * kinds its network cannot perform.
 */
package com.dh.plugin.base.share;

import android.app.Activity;
import android.content.Intent;

import com.dh.callback.IDHSDKCallback;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * What the share plug-in offers the game.
 */
public abstract class DHBaseShare {

    public abstract void init(Activity activity, IDHSDKCallback dhCallback);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void shareLinks(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback);

    public abstract void sharePhoto(Activity activity, HashMap<String, Object> data, IDHSDKCallback dhCallback);

    public abstract void shareVideo(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback);

    /**
     * An IdentityHashMap compares keys by reference, so it can hold several entries whose keys are
     * equal strings but distinct objects.
     */
    public abstract void shareMultiMedia(Activity activity, IdentityHashMap<String, String> data, IDHSDKCallback dhCallback);

    public abstract void like(Object obj, String objectId, int objectType, IDHSDKCallback dhCallback);

    public abstract void gameInvite(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback);

    public abstract void gameInviteBestowal(Activity activity, HashMap<String, String> data, IDHSDKCallback dhCallback);

    /**
     * Unlike the other actions, rate takes no callback, so it has no way to report a result to the
     * game.
     */
    public abstract void rate(Activity activity, HashMap<String, String> data);

    public abstract String sdkVersion();

    public abstract float pluginVersion();
}
