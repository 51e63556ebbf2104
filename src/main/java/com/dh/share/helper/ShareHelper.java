/*
 * Static helpers for the share module. They load channel singletons by package and class name
 * through DHHookUtils, drop a share option whose app is not installed, and show an app rating
 * dialog that opens the store page. Loading returns null instead of throwing when the object is
 * missing or not a ShareChannel, so callers must null-check it. rate fills in missing dialog texts
 * from string resources before building the dialog.
 */
package com.dh.share.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Window;

import com.dh.framework.exception.DHException;
import com.dh.framework.utils.DHAndroidUtils;
import com.dh.framework.utils.DHHookUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.share.ShareChannel;

import java.util.HashMap;

public class ShareHelper {
	
	/**
	 * 加载渠道
	 * @param shareName 渠道名称
	 * @return 若加载失败，则返回null
	 */
	public static ShareChannel loadShare(String shareName){
		// Builds the path from the name alone: shareName variable gives
		// com.dh.share.channel.variable.DHShare2variable. The instanceof check yields null for a
		// missing or unrelated object.
		String classname = "DHShare2"+shareName;
		String classpath = "com.dh.share.channel."+shareName+"."+classname;
		Object object = DHHookUtils.getClassSingleton(classpath);
		return object instanceof ShareChannel ? (ShareChannel) object : null;
	}
	
	/**
	 * 加载渠道
	 * @param shareName 渠道名称
	 * @param classname 渠道类名
	 * @return 若加载失败，则返回null
	 */
	public static ShareChannel loadShareByName(String shareName,String classname){
		String classPath = "com.dh.share.channel."+shareName+"."+classname;
		Log.d(classPath);
		Object classSingleton = DHHookUtils.getClassSingleton(classPath);
		// Falls back to the com.dh.platform.channel package when the first path yields nothing
		// usable. For example, shareName x and class Y tries com.dh.share.channel.x.Y, then
		// com.dh.platform.channel.x.Y.
		if(!(classSingleton instanceof ShareChannel)){
			classPath = "com.dh.platform.channel."+shareName+"."+classname;
			classSingleton = DHHookUtils.getClassSingleton(classPath);
		}
		return classSingleton instanceof ShareChannel ? (ShareChannel) classSingleton : null;
	}
	
	/**
	 * 过滤手机中不存在的分享渠道
	 */
	public static String[] filterInstalled(Activity activity, String[] inputs, String pkg, String compKey){
	    // Returns the input array itself unless compKey is present and pkg is not installed; only
	    // then is a new array built without it. Example: inputs {a, b, c}, compKey b and pkg
	    // missing give {a, c}. A null or empty input comes back unchanged.
	    String[] outs = inputs;
	    if (inputs != null && inputs.length > 0) {
		boolean bfound = false;
		for (String item : inputs) {
		    if (item.equals(compKey)) {
			bfound = true;
		    }
		}
		
		if (bfound) {
		    boolean isInstalled = DHAndroidUtils.isInstalled(activity, pkg);
		    if (!isInstalled) {
			outs = new String[inputs.length - 1];
			int index = 0;
			for (String item : inputs) {
			    if (item.equals(compKey)) continue;
			    outs[index++] = item;
			}
		    }
		}
	    }
	    
	    return outs;
	}
	
	public static void rate(final Activity activity, HashMap<String, String> rateInfo) {
	    	String titleTxt = "";
	    	String positiveTxt = "";
	    	String negativeTxt = "";
	    	String msg = "";
	    	String failUri = "";
	    	// A null map leaves every field empty, so all of them fall back to the defaults below.
	    	if(rateInfo != null) {
	    		titleTxt = rateInfo.get("title");
	            positiveTxt = rateInfo.get("positiveTxt");
	            negativeTxt = rateInfo.get("negativeTxt");
	            msg = rateInfo.get("msg");
	            failUri = rateInfo.get("failUri");
	    	}

            if(DHTextUtils.isEmpty(titleTxt)) { // 评分dialog的标题
            	String appName = "";
                // The app label becomes the argument of the title format. If the package lookup
                // fails, the error is logged and the title is formatted with an empty name.
                try {
                    PackageManager pkMgr = activity.getPackageManager();
                    PackageInfo info = pkMgr.getPackageInfo(activity.getPackageName(), 0);
                    appName = info.applicationInfo.loadLabel(pkMgr).toString().trim();
                }
                catch (PackageManager.NameNotFoundException e) {
                    new DHException(e).log();
                }
                titleTxt = String.format(DHResourceUtils.getString("dh_rate_title", activity), appName);
            }
            if(DHTextUtils.isEmpty(positiveTxt)) { // 确定
                positiveTxt = DHResourceUtils.getString("dh_rate_positive", activity);
            }
            if(DHTextUtils.isEmpty(negativeTxt)) { // 取消
                negativeTxt = DHResourceUtils.getString("dh_rate_negative", activity);
            }
            // Values that DHTextUtils.isEmpty flags are set to the empty string, which
            // showRateDialog treats as absent: no message line and no fallback link.
            if(DHTextUtils.isEmpty(msg)) { // 评分dialog的内容
                msg = "";
            }
            if(DHTextUtils.isEmpty(failUri)) { // 跳转链接
            	failUri = "";
            }
            showRateDialog(activity, titleTxt, positiveTxt, negativeTxt, msg, failUri);
	}
	
	/**
	 * Builds and shows the dialog on the given activity; the positive button opens the store page
	 * and the negative one only cancels.
	 */
	private static void showRateDialog(final Activity activity, String dialogTitle, String positiveTextTitle, String negativeTextTitle, String msg, final String failUri) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		builder.setTitle(dialogTitle);
		// The message is set only when present, so an empty msg gives a dialog with just a title
		// and buttons.
		if(!DHTextUtils.isEmpty(msg)){
			builder.setMessage(msg);
		}
        builder.setPositiveButton(positiveTextTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent it = new Intent(Intent.ACTION_VIEW);
                try {
	                // Tries the store app through the market scheme first. If no app handles it,
	                // the caller's failUri is opened, or a toast is shown when failUri is empty or
	                // no app handles it either.
	                Uri uri = Uri.parse("market://details?id="+activity.getPackageName());
	                it.setData(uri);
	                activity.startActivity(it);
                } catch(ActivityNotFoundException exception) { 
                    if(!DHTextUtils.isEmpty(failUri)) {
                        it.setData(Uri.parse(failUri));
                        try {
                            activity.startActivity(it);
                        } catch (ActivityNotFoundException e) {
                            DHUIHelper.ShowToast(activity, DHResourceUtils.getString("dh_rate_not_found",activity));
                        }
                    }
                    else {
                        DHUIHelper.ShowToast(activity, DHResourceUtils.getString("dh_rate_not_found",activity));
                    }
                }
            } 
        });
        builder.setNegativeButton(negativeTextTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Checked in case getWindow returns null before the background is made transparent.
        if(window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
	}
	

}
