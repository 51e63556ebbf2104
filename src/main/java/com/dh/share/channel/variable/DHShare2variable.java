/*
 * Acts as a configurable channel that forwards share calls to another channel picked at runtime.
 * init stores the activity and callback, reads the target channel and class names from the
 * framework config, loads that channel through ShareHelper.loadShareByName and passes init on to
 * it. shareLinks and sharePhoto forward only after init has loaded a channel. Before that, or if
 * loading failed, they log an error and never call the callback.
 */
package com.dh.share.channel.variable;

import android.app.Activity;
import android.os.Bundle;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.logsdk.log.Log;
import com.dh.share.ShareChannel;

import java.util.HashMap;

public class DHShare2variable extends ShareChannel{

    private static DHShare2variable instance = new DHShare2variable();
    private IDHSDKCallback mCallback;
    private Activity mActivity;
    /**
     * Null until init loads a channel; every forwarding method checks it.
     */
    private ShareChannel channelShare;

    private String channelName = "";
    private String className = "";

    private DHShare2variable() {}

    public static DHShare2variable getInstance() {
        return instance;
    }

    @Override
    public void init(Activity activity, IDHSDKCallback dhCallback) {
        this.mActivity = activity;
        this.mCallback = dhCallback;

        // 可变渠道类型,充值切换classname即可
        DHFramework.DHConfig config = DHFramework.getInstance().getConf(activity);
        Bundle bundle = config.DATA;
        channelName = bundle.getString("dh_share_variable_channel");
        className = bundle.getString("dh_share_variable_classname");

        Log.d("variable share init" + " channel:" + channelName + " , className:" + className);

        // Tries the com.dh.share.channel package first, then com.dh.platform.channel, using the
        // two config values as package segment and class name.
        channelShare = com.dh.share.helper.ShareHelper.loadShareByName(channelName, className);
        if(channelShare != null){
            channelShare.init(activity, dhCallback);
        }else{
            Log.e(className + "异常");
        }
    }

    @Override
    public void shareLinks(final Activity activity, final HashMap<String, String> data, final IDHSDKCallback dhCallback) {

        if(channelShare != null){
            channelShare.shareLinks(activity, data, dhCallback);
        }else {
            Log.e(className + "异常");
        }
    }

    @Override
    public void sharePhoto(final Activity activity, final HashMap<String, Object> data, final IDHSDKCallback dhCallback) {
        if(channelShare != null){
            channelShare.sharePhoto(activity,data,dhCallback);
        }else {
            Log.e(className + "异常");
        }
    }
}
