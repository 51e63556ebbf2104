/*
 * Declares what a customer-service plug-in gives the game. init takes an Activity and the shared
 * result callback, and setUid ties later reports to a user. The other methods open chat or FAQ
 * screens, with three showFaqs overloads that take less extra data, and execExtended passes any
 * other request as JSON.
 */
package com.dh.faq;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;

import java.util.HashMap;

/**
 * What a customer-service (FAQ) plug-in offers the game.
 */
public abstract class BaseFaq {

    public abstract String sdkVersion();

    public abstract void init(Activity activity, IDHSDKCallback sdkCallback);

    public abstract void setUid(String uid, HashMap<String, String> reportInfo);

    public abstract void showChat(Activity activity);

    public abstract void showFaqs(Activity activity, HashMap<String, Object> faq_info, String[] reportInfo);

    public abstract void showFaqs(Activity activity, HashMap<String, Object> faq_info);

    public abstract void showFaqs(Activity activity);

    public abstract void execExtended(Activity activity, String jsonString, IDHSDKCallback dhsdkCallback);
}
