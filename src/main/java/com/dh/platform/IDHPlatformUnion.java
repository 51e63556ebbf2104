package com.dh.platform;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.share.ShareChannel;

import java.util.ArrayList;

/**
 * One store platform channel. It is a ShareChannel too, so the variable share channel can name a
 * platform channel. Results: type 0 init, 1 login, 2 pay, 3 exit, 4 logout, 20 product query.
 */
public abstract class IDHPlatformUnion extends ShareChannel {

    public abstract void reservatMethod(String methodName, String param, IDHSDKCallback dhsdkCallback);

    public abstract void setDHSDKCallback(IDHSDKCallback dhsdkCallback);

    public abstract void setGameUserInfo(Activity activity, String params, DHPlatformGameUserInfo gameUserInfo);

    public abstract void onResume(Activity activity);

    public abstract void login(Activity activity, IDHSDKCallback dhsdkCallback);

    public abstract void pay(Activity activity, DHPlatformPayInfo dhsdkPayInfo, IDHSDKCallback dhsdkCallback);

    public abstract void querySkus(Activity act, ArrayList<String> skuList, IDHSDKCallback callback);

    public abstract void logout(Activity activity, IDHSDKCallback dhsdkCallback);

    public abstract void onDestroy(Activity activity);

    /**
     * A channel without an exit dialog of its own tells the game to show its own.
     */
    public void exit(Activity activity, IDHSDKCallback dhsdkCallback) {
        if (dhsdkCallback != null) {
            dhsdkCallback.onDHSDKResult(3, 0, "show the game's exit dialog");
        }
    }
}
