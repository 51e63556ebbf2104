/*
 * Opens a customer-service FAQ page in a full-screen WebView dialog and lets that page upload
 * images, videos and a replay file back to the FAQ host. showFaqs gathers user, role and device
 * fields from the passed map and CacheManager into a query string, optionally swaps the login
 * token through a POST, and showWebDialog then builds WebDialog on the UI thread. Inside the
 * dialog, onActivityResult queues picked media, and page navigations carrying action markers
 * trigger a read of the page's stored token, an upload started through ExecutorManager and a call
 * to a named JavaScript function with the JSON result. The volatile showing flag is set when an
 * open starts and cleared by the token-exchange failure branches and by dismiss, so a second call
 * is ignored while one is pending or open. execExtended separately asks the FAQ host for the
 * unread-message count of the logged-in account.
 */
package com.dh.faq.channel.dianhunkf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dh.callback.IDHSDKCallback;
import com.dh.faq.BaseFaq;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.DHActivityManager;
import com.dh.framework.manager.ExecutorManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton; apart from the stored callback, the only instance state is the showing flag,
 * which is read and written from the entry points, the HTTP callbacks and the dialog.
 */
public class DHFaq2dianhunkf extends BaseFaq {

    private static DHFaq2dianhunkf sInstance = new DHFaq2dianhunkf();

    private IDHSDKCallback mDhsdkCallback;

    private DHFaq2dianhunkf() {
    }

    static public DHFaq2dianhunkf getInstance() {
        return sInstance;
    }

    @Override
    public String sdkVersion() {
        return "1.0";
    }

    /**
     * Stores the callback and reports success on it at once, so sdkCallback must not be null; no
     * other setup happens here.
     */
    @Override
    public void init(Activity activity, IDHSDKCallback sdkCallback) {
        mDhsdkCallback = sdkCallback;
        mDhsdkCallback.onDHSDKResult(0, 0, "operation ok");
    }

    @Override
    public void setUid(String uid, HashMap<String, String> reportInfo) {
    }

    @Override
    public void showChat(Activity activity) {

    }

    /**
     * reportInfo is ignored; the call is forwarded unchanged to the two-argument overload.
     */
    @Override
    public void showFaqs(Activity activity, HashMap<String, Object> faq_info,
            String[] reportInfo) {
        showFaqs(activity, faq_info);
    }

    /**
     * Guards against opening twice on repeated taps; volatile so that a clear from an HTTP
     * callback or from the dialog is seen by the next caller.
     */
    private volatile boolean showing;
    /**
     * Builds the page query and opens the dialog. The caller's map is both read and written: a
     * missing level is stored into it, and the same map becomes the dialog's extras for the replay
     * upload. Returns without effect when a dialog is pending or open, or when either argument is
     * null.
     */
    @Override
    public void showFaqs(Activity activity, HashMap<String, Object> faq_info) {
        // 多次点击避免打开多次
        if (showing) {
            return;
        }
        if (faq_info == null || activity == null) {
            Log.e("map不能为null");
            return;
        }
        // Set only after the null checks, so a rejected call leaves the flag clear; from here on
        // it is cleared only by the exchange callbacks or by dismiss.
        showing = true;
        Log.d(faq_info.toString());


        // landScape starts as true, so an orientation that is neither landscape nor portrait still
        // gets the side-bar layout, while oriValue stays empty and the URL carries orientation=
        // with no value.
        int ori = activity.getResources().getConfiguration().orientation;
        String oriValue = "";
        boolean landScape = true;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            oriValue = "landscape";
        }
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            landScape = false;
            oriValue = "portrait";
        }
        final boolean isLandScape = landScape;

        String loginResult = CacheManager.getString("loginResult");
        String token = "";
        String userid = "";
        String nick = "";
        String role_id = "";
        String gameUserInfo = CacheManager.getString("gameUserInfo");

        // Precedence for token and userid: map value first, then the cached loginResult JSON. If
        // loginResult does not parse, or it lacks token while the map has none, the exception
        // skips the userid step too, and both drop to the cache fallback below.
        try {
            JSONObject json = new JSONObject(loginResult);
            if (faq_info.get("token") == null) {
                token = json.getString("token");
            } else {
                token = faq_info.get("token") + "";
            }

            if (faq_info.get("userid") == null) {
                userid = json.getString("accountid");
            } else {
                userid = faq_info.get("userid") + "";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Last fallback; the values can still be empty afterwards, and an empty token decides the
        // branch at the end of the method.
        if (DHTextUtils.isEmpty(userid)) {
            userid = CacheManager.getString("accountid");
        }
        if (DHTextUtils.isEmpty(token)) {
            token = CacheManager.getString("token");
        }

        if (DHTextUtils.isEmpty(gameUserInfo)) {
            Log.e("未调用set gameUserInfo");
        }

        if (faq_info.containsKey("nick")) {
            nick = String.valueOf(faq_info.get("nick"));
        }
        if (faq_info.containsKey("role_id")) {
            role_id = String.valueOf(faq_info.get("role_id"));
        }
        // The default level of 1 goes into the caller's map and reaches the URL only through the
        // generic loop below.
        if (!faq_info.containsKey("level")) {
            faq_info.put("level", "1");
        }

        // Map values for nick and role_id win; roleName and roleId from the cached gameUserInfo
        // fill only the empty ones. A parse failure or missing key is printed and leaves the
        // remaining value empty.
        try {
            JSONObject info = new JSONObject(gameUserInfo);
            if (TextUtils.isEmpty(nick)) {
                nick = info.getString("roleName");
            }
            if (TextUtils.isEmpty(role_id)) {
                role_id = info.getString("roleId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing nick or role_id is only logged, and only when a token is present; the dialog
        // still opens with the empty value.
        if (token.length() != 0) {
            if (nick.length() == 0) {
                Log.e("nick 不能为空");
            }
            if (role_id.length() == 0) {
                Log.e("role_id 不能为空");
            }
        }
        // 日志中不输出token
        Log.d("showFags param token:" + (DHTextUtils.isEmpty(token) ? "" : "***") + "|userid:"+ userid);

        // Body of the token-exchange POST; it carries the current token, while the token returned
        // by that call is the one placed in the page URL.
        final ConcurrentHashMap<String,String> params = new ConcurrentHashMap<>();
        params.put("action", "exchangetoken");
        params.put("appid", CacheManager.getString("dh_appId"));
        params.put("userid", userid);
        params.put("token", token);
        params.put("region", CacheManager.getString("dh_mode"));
        params.put("jump", "service17m3");

        // Free-text device fields, nick and role_id are URL-encoded; userid, package name, login
        // type and channel id are appended raw. The token is left out here and added last in
        // showWebDialog.
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("orientation=" + oriValue);

            String operators = "";
            // Any failure reading the operator value is swallowed, and network_operators is sent
            // empty.
            try {
                operators = DHDeviceUtils.GetPhoneIESI(activity);
            } catch (Exception e) {
            }
            builder.append("&network_operators=" + operators);

            builder.append("&nick=" + URLEncoder.encode(nick,"UTF-8"));
            builder.append("&role_id=" + URLEncoder.encode(role_id, "UTF-8"));
            builder.append("&device_id=" + DHDeviceUtils.getDeviceMD5(activity));
            builder.append("&device_model=" +URLEncoder.encode(DHDeviceUtils.GetPhoneModelName() , "UTF-8"));
            builder.append("&device_brand=" + URLEncoder.encode(DHDeviceUtils.GetBrand(),"UTF-8"));
            builder.append("&system_type=android");
            builder.append("&system_version=" + URLEncoder.encode(DHDeviceUtils.GetSystemVersionRelsase(),"UTF-8"));
            builder.append("&package_name=" + activity.getPackageName());
            builder.append("&network_type=" + URLEncoder.encode(DHDeviceUtils.GetNetTypeName(activity),"UTF-8"));
            builder.append("&product_id=" + DHMetaDataUtils.getInt(activity,"dh_appId"));
            builder.append("&userid=" + userid);
            builder.append("&login_type=" + CacheManager.getString("logintype"));
            builder.append("&dev_language=" + Locale.getDefault().getLanguage()+ "-" + Locale.getDefault().getCountry());
            builder.append("&channel_id=" + CacheManager.getString("dh_channelId"));

            // 特殊字段
            Object uploadFile = faq_info.get("uploads_replay_path");
            // replayFileTips is sent only when a replay path is present. The alert key is not in
            // the skip list below, so its value is also appended under uploads_replay_alert.
            if (uploadFile != null) {
                Object object = faq_info.get("uploads_replay_alert");
                if (object != null) {
                    builder.append("&replayFileTips=").append(URLEncoder.encode(object.toString(), "UTF-8"));
                }
            }

            // 其余参数追加到URL
            for (String key : faq_info.keySet()) {
                // Skipped keys are either already sent in their own form or, for the replay path,
                // kept out of the URL and read from extras during uploadReplay. Every other entry,
                // including the level default, becomes &key=value with only the value encoded; a
                // null value becomes an empty string.
                if ("token".equals(key)) {
                    // 使用新token
                } else if ("nick".equals(key)) {
                } else if ("userid".equals(key)) {
                } else if ("role_id".equals(key)) {
                } else if ("uploads_replay_path".equals(key)) {
                } else {
                    Object object = faq_info.get(key);
                    if (object == null) {
                        object = "";
                    }
                    builder.append("&" + key + "=" + URLEncoder.encode(object.toString(), "UTF-8"));
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String param = builder.toString();
        // With no token the exchange is skipped and the page opens with an empty token parameter;
        // otherwise the dialog opens only after the exchange succeeds.
        if (DHTextUtils.isEmpty(token)) {
            showWebDialog(activity, param, "", faq_info, isLandScape);
        } else {
            // 调用接口换取最新的token
            DHHttpUtils.post(activity, DHUrl.linkedInfoUrl(activity), params, new DHHttpCallBack<String>() {

                        // A failed exchange opens nothing and clears showing so the next call can
                        // try again.
                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            Log.e(strMsg);
                            showing = false;
                        }

                        @Override
                        public void onSuccess(String t) {
                            Log.d(t);
                            try {
                                JSONObject json = new JSONObject(t);
                                // Only result 1 opens the dialog, with data.token replacing the
                                // token that was sent; any other result or a malformed body just
                                // clears showing.
                                if (json.getInt("result") == 1) {
                                    JSONObject jobj = json.getJSONObject("data");
                                    String token = jobj.getString("token");
                                    showWebDialog(activity, param, token, faq_info, isLandScape);
                                } else {
                                    showing = false;
                                }
                            } catch (JSONException e) {
                                Log.e(e.toString());
                                showing = false;
                            }
                        }
                    });
        }
    }

    /**
     * Posts to the UI thread, so it can be called from the HTTP callback. The token is appended
     * last and unencoded; the logged copies replace it with ***.
     */
    private void showWebDialog(final Activity activity, final String param, final String retoken, final HashMap<String, Object> extras, final boolean isLandScape) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String host = DHUrl.queryUrl(activity, "faqHost", null);
                // Example: host H, param orientation=portrait&nick=a and token t give
                // H/service/?orientation=portrait&nick=a&token=t.
                final String url = host + "/service/?" + param + "&token=" + retoken;
                // 日志中不输出token
                String logUrl = host + "/service/?" + param + "&token=***";

                DHLogger.d("000000::SDK_CLIENT_FAQ", "401", DHLogJson.Json()
                        .log(DHUrl.linkedInfoUrl(activity) + "?" + param + "/n   " + logUrl).toJson());

                Log.d(logUrl);

                WebDialog dialog = new WebDialog(activity, url, extras, isLandScape);
                dialog.show();
            }
        });
    }

    /**
     * Empty map, so identity values come only from the cached login and game data, and no replay
     * path reaches the dialog.
     */
    @Override
    public void showFaqs(Activity activity) {
        showFaqs(activity, new HashMap<String, Object>());
    }

    /**
     * Reports the unread count under code 44: second argument 0 with the data object as JSON text
     * on success, 1 with a message when not logged in or on HTTP or parse failure. jsonString is
     * not read.
     */
    @Override
    public void execExtended(final Activity activity, String jsonString, final IDHSDKCallback dhsdkCallback) {
        String productId = CacheManager.getString("dh_appId");
        String accountid = CacheManager.getString("accountid");
        // Without a cached accountid no request is made; the callback is optional here, unlike in
        // init.
        if (TextUtils.isEmpty(accountid)) {
            if (dhsdkCallback != null) {
                dhsdkCallback.onDHSDKResult(44, 1, "pleace login");
            }
            return;
        }

        // roleId stays empty when no gameUserInfo is cached or when it fails to parse; the request
        // is still made.
        String gameUserInfo = CacheManager.getString("gameUserInfo");
        String roleId = "";
        if (!TextUtils.isEmpty(gameUserInfo)) {
            try {
                JSONObject jobj = new JSONObject(gameUserInfo);
                roleId = jobj.getString("roleId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String host = DHUrl.queryUrl(activity, "faqHost", null);
        // Query values are concatenated without encoding.
        String url = host + "/api/common/user/unread?productId=" + productId + "&accountId=" + accountid + "&roleId=" + roleId;
        Log.d(url);
        DHHttpUtils.get(activity, url, null, new DHHttpCallBack<String>() {


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (dhsdkCallback != null) {
                    dhsdkCallback.onDHSDKResult(44, 1, strMsg);
                }
            }

            // A body without a data object fails getJSONObject and is reported as an error
            // carrying the exception text.
            @Override
            public void onSuccess(String t) {
                Log.d("DHFaq2dianhunkf unread: "+t);
                try {
                    JSONObject jobj = new JSONObject(t);
                    String unread_data = jobj.getJSONObject("data").toString();
                    if (dhsdkCallback != null) {
                        dhsdkCallback.onDHSDKResult(44, 0, unread_data);
                    }
                } catch (JSONException e) {
                    if (dhsdkCallback != null) {
                        dhsdkCallback.onDHSDKResult(44, 1, e.toString());
                    }
                }
            }
        });

    }

    /**
     * Full-screen translucent dialog hosting the FAQ WebView. It registers a lifecycle callback on
     * the owning Activity because the file picker is started through that Activity, and
     * requestCode ties the result back to this dialog. Upload methods block on network I/O and
     * return to the UI thread through runOnUiThread before touching the WebView.
     */
    public class WebDialog extends Dialog {

        // 选择文件的请求码
        private int requestCode = 88;
        private Activity activity;
        private String url;
        private WebView webView;

        private HashMap<String, Object> extras;
        private boolean isLandScape = true;
        private String host;
        private TextView headerText, footerText;

        // 背景色 RGB
        int colorRed = 26;
        /**
         * Defaults for the colored bars; initView may replace all three from the cached
         * faqBackColor before the layout is built.
         */
        int colorBlue = 47;
        int colorGreen = 30;

        /**
         * Fields are assigned before initView because it reads isLandScape and url and creates
         * webView; the lifecycle callback is registered last and stays registered until dismiss.
         */
        public WebDialog(Activity activity, String url, HashMap<String, Object> extras, boolean isLandScape) {
            super(activity, android.R.style.Theme_Translucent_NoTitleBar);
            this.activity = activity;
            this.url = url;
            this.extras = extras;
            this.isLandScape = isLandScape;

            try {
                URL u = new URL(url);
                Log.d("shouldInterceptRequest: " + url + " " + u.getHost());
                Log.d("shouldInterceptRequest: " + url + " " + u.getProtocol());
                host = u.getProtocol() + "://" + u.getHost() + "/";
                Log.d("shouldInterceptRequest: " + host);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            initView(activity);
            DHActivityManager.register(activity, lifeCycleCallback);
        }

        /**
         * Only onActivityResult does work; the other hooks are empty.
         */
        DHActivityManager.ActivityLifeCycle lifeCycleCallback = new DHActivityManager.ActivityLifeCycle() {
            @Override
            public void onCreate(Activity activity) {

            }

            @Override
            public void onResume(Activity activity) {

            }

            @Override
            public void onPause(Activity activity) {

            }

            @Override
            public void onStop(Activity activity) {

            }

            @Override
            public void onStart(Activity activity) {

            }

            @Override
            public void onRestart(Activity activity) {

            }

            @Override
            public void onDestroy(Activity activity) {

            }


            // Handles the picker result started by onShowFileChooser: turns the URI into a file
            // path, classes it by MIME type as image or video, queues it and tells the page the
            // suffix. Every early return leaves the queues unchanged, and exceptions, including a
            // null data Intent, are caught and printed.
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                Log.d("DHFaq2dianhun onActivityResult");
                try {
                    // The left side is the parameter, the right side the dialog's own code, so
                    // results for other requests are ignored.
                    if (requestCode == WebDialog.this.requestCode) {
                        Uri selectedImage = data.getData();
                        Log.d("DHFaq2dianhun " + selectedImage);
                        if (selectedImage != null) {
                            String path = null;
                            // No scheme or a file scheme already holds the path; a content URI is
                            // resolved through the MediaStore DATA column. Any other scheme leaves
                            // path null, and the result is dropped below.
                            String scheme = selectedImage.getScheme();
                            if (scheme == null) {
                                path = selectedImage.getPath();
                            }
                            // File
                            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                                path = selectedImage.getPath();
                            }
                            // MediaStore
                            else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                                // A cursor with no rows or without the DATA column also leaves
                                // path null.
                                Cursor cursor = activity.getContentResolver().query(selectedImage,
                                        new String[]{MediaStore.Images.ImageColumns.DATA},
                                        null, null, null);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                        if (columnIndex > -1) {
                                            path = cursor.getString(columnIndex);
                                        }
                                    }
                                    cursor.close();
                                }
                            }
                            Log.d("DHFaq2dianhun " + path);
                            if (path == null) {
                                return;
                            }
                            ContentResolver contentResolver = activity.getContentResolver();
                            // The MIME type is asked for the original URI, not the path, so a null
                            // type stops here even when a path was found.
                            String type = contentResolver.getType(selectedImage);
                            Log.d("DHFaq2dianhun path: " + path + " type: " + type);
                            if (type == null) {
                                return;
                            }
                            Queue<FileItem> fileQueue;
                            // Queues are created on first use, one per media kind, and are FIFO:
                            // the nth pick of a kind is the one taken by the nth upload request of
                            // that kind. Types other than image/ and video/ are dropped.
                            if (type.startsWith("image/")) {
                                if (imageQueue == null)
                                    imageQueue = new ConcurrentLinkedQueue<>();
                                fileQueue = imageQueue;
                            } else if (type.startsWith("video/")) {
                                if (videoQueue == null)
                                    videoQueue = new ConcurrentLinkedQueue<>();
                                fileQueue = videoQueue;
                            } else {
                                return;
                            }
                            FileItem item = new FileItem(selectedImage, path);
                            fileQueue.offer(item);
                            // Calls notifyJsFileInfo with the suffix as a single-quoted JavaScript
                            // string, for example 'jpg' for a path ending in .jpg; the suffix is
                            // inserted as is.
                            runJavascript("javascript:notifyJsFileInfo('" + item.suffix + "')");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBackPressed(Activity activity) {

            }

            @Override
            public void onNewIntent(Activity activity, Intent intent) {

            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }
        };


        /**
         * Same as evaluateJavascript with no result callback.
         */
        private void runJavascript(final String javascript) {
            evaluateJavascript(javascript, null);
        }

        /**
         * Every script call goes through here. WebView methods must run on the UI thread, which is
         * why the upload methods send their result call through runOnUiThread.
         */
        private void evaluateJavascript(final String javascript, ValueCallback<String> valueCallback) {
            Log.d("DHFaq2dianhun " + javascript);
            webView.evaluateJavascript(javascript, valueCallback);
        }

        /**
         * Reads the page's token from window.localStorage and passes it on as plain text.
         * evaluateJavascript returns the result JSON-encoded, so a stored string arrives wrapped
         * in double quotes.
         */
        private void getStoredToken(final ValueCallback<String> callback) {
            evaluateJavascript("javascript:window.localStorage.getItem('token')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // 日志中不输出token
                    Log.d("onReceiveValue token: " + (value == null ? null : "***"));
                    // Example: a result of "abc" with its quotes becomes abc. A null result
                    // becomes empty, while a missing item, returned as the bare text null, passes
                    // through as null.
                    if (value == null) {
                        value = "";
                    } else if (value.startsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    callback.onReceiveValue(value);
                }
            });
        }

        /**
         * Builds the request body for an image: a downsampled, recompressed copy, Base64-encoded
         * and percent-escaped so it can follow the content= form field. Uses the raw bytes read
         * from fileItem.path when recompression yields nothing; the buffer parameter is reused for
         * the Base64 output.
         */
        public ByteArrayOutputStream getImageStream(byte[] buffer, FileItem fileItem) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
            options.inJustDecodeBounds = false;
            int w = options.outWidth;
            int h = options.outHeight;

            // Both halves come from integer division, so odd sizes round down before the float
            // conversion.
            float halfHeight = h / 2;
            float halfWidth = w / 2;
            int sampleSize = 1;// 默认是1
            // w > halfWidth holds for any positive width, so the wider side decides. Example:
            // 4000x3000 gives halfWidth 2000 and sampleSize 4000/2000 = 2, decoding at 2000x1500;
            // 3x2 gives halfWidth 1 and sampleSize 3. A square image keeps sampleSize 1.
            if (w > h && w > halfWidth) {
                sampleSize = (int) (options.outWidth / halfWidth);
            } else if (w < h && h > halfHeight) {
                sampleSize = (int) (options.outHeight / halfHeight);
            }
            if (sampleSize <= 0) {
                sampleSize = 1;
            }
            options.inSampleSize = sampleSize;
            // When the bytes cannot be decoded this returns null, compress below throws, the catch
            // ends the loop with os empty, and the raw-file copy runs.
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // 图像超过100K时进行压缩
            try {
                // Recompresses at quality 100, 90, 80 and so on until the output is at most 100 *
                // 1024 = 102400 bytes. The format follows the suffix: jpeg or jpg, png, otherwise
                // WEBP. PNG ignores quality, so an oversized PNG repeats at the same size until
                // quality reaches -10; compress rejects that value, the catch ends the loop with
                // os already reset, and the raw-file copy runs. The same happens to a JPEG still
                // above the limit at quality 0.
                int quality = 100;
                while (true) {
                    if ("jpeg".equalsIgnoreCase(fileItem.suffix) || "jpg".equalsIgnoreCase(fileItem.suffix)) {
                        Log.d("compressImage j");
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    } else if ("png".equalsIgnoreCase(fileItem.suffix)) {
                        Log.d("compressImage p");
                        bitmap.compress(Bitmap.CompressFormat.PNG, quality, os);
                    } else {
                        Log.d("compressImage w");
                        bitmap.compress(Bitmap.CompressFormat.WEBP, quality, os);
                    }
                    // 不超过100K
                    if (os.size() <= 100 * 1024) {
                        break;
                    }
                    // 每次都减少10
                    quality -= 10;
                    // Each round writes into an emptied stream, so the size check measures only
                    // the latest attempt.
                    os.reset();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when compression produced no bytes; the original file is copied unchanged in
            // 256-byte chunks. If that also fails, os stays empty and uploadImage reports the file
            // as missing.
            if (os.size() <= 0) {
                os.reset();
                InputStream in = null;
                try {
                    in = new FileInputStream(fileItem.path);
                    byte[] b = new byte[256];
                    int size = -1;
                    while ((size = in.read(b)) != -1) {
                        os.write(b, 0, size);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }

            // Base64需要encodeURIComponent
            buffer = Base64.encode(os.toByteArray(), Base64.NO_WRAP);
            // Percent-escapes the three Base64 characters that are not form-safe, copying the runs
            // between them unchanged: / to %2F, + to %2B, = to %3D. Example: ab+c= becomes
            // ab%2Bc%3D. offset marks the start of the pending run and right scans ahead.
            int offset = 0, right = 0;
            os.reset();
            while (right < buffer.length) {
                switch (buffer[right]) {
                    case '/':
                        os.write(buffer, offset, right - offset);
                        offset = ++right;
                        os.write('%');
                        os.write('2');
                        os.write('F');
                        break;
                    case '+':
                        os.write(buffer, offset, right - offset);
                        offset = ++right;
                        os.write('%');
                        os.write('2');
                        os.write('B');
                        break;
                    case '=':
                        os.write(buffer, offset, right - offset);
                        offset = ++right;
                        os.write('%');
                        os.write('3');
                        os.write('D');
                        break;
                    default:
                        right++;
                        break;
                }
            }
            // Writes the run after the last escaped character, or the whole buffer when nothing
            // was escaped.
            os.write(buffer, offset, right - offset);
            return os;
        }

        /**
         * Reads the picked image into memory, shrinks and encodes it through getImageStream, POSTs
         * it as a form to the FAQ host's uploadPicture endpoint with the page token as
         * Authorization, and passes the server's JSON, or a code 7777 error object, to the named
         * page function. The shown callers start it through ExecutorManager.post.
         */
        private void uploadImage(final FileItem item, final String auth, final String javascript) {
            int buffersize = 1024 * 4;
            // One-element array so the Runnable at the end can read the value assigned inside the
            // try and catch blocks.
            final JSONObject[] message = new JSONObject[1];
            byte[] bytes = new byte[buffersize];
            HttpURLConnection conn = null;
            try {
                InputStream is = null;
                try {
                    if (item == null) {
                        throw new FileNotFoundException("file is null");
                    }
                    if (TextUtils.isEmpty(item.path)) {
                        throw new FileNotFoundException("path is empty");
                    }
                    // Items built from a bare path get a URI parsed from it; a path with no scheme
                    // parses to a null scheme and is opened as a file below.
                    if (item.uri == null) {
                        item.uri = Uri.parse(item.path);
                    }
                    String scheme = item.uri.getScheme();
                    ByteArrayOutputStream os;
                    int size = -1;
                    try {
                        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            is = activity.getContentResolver().openInputStream(item.uri);
                        } else {
                            is = new FileInputStream(new File(item.path));
                        }
                        os = new ByteArrayOutputStream();
                        while ((size = is.read(bytes)) != -1) {
                            os.write(bytes, 0, size);
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }

                    // The raw bytes are replaced by the encoded body; an empty result is treated
                    // like a missing file.
                    os = getImageStream(os.toByteArray(), item);
                    if (os.size() <= 0) {
                        throw new FileNotFoundException("file is empty");
                    }

                    String host = DHUrl.queryUrl(activity, "faqHost", null);
                    String u = host + "/api/order/uploadPicture/?timestamp=" + System.currentTimeMillis();
                    Log.d(u);
                    URL url = new URL(u);
                    // Form body prefix: referer carries the upload host, and content opens a
                    // percent-encoded data URI, data:image/<suffix>;base64, to which the escaped
                    // Base64 is appended directly. Example: suffix jpg gives
                    // content=data%3Aimage%2Fjpg%3Bbase64%2C followed by the image.
                    byte[] data = ("referer=" + url.getHost() + "&content=data%3Aimage%2F" + item.suffix + "%3Bbase64%2C").getBytes("UTF-8");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("connection", "keep-alive");
                    conn.setRequestProperty("Authorization", auth);
                    // The declared length is the prefix plus the encoded image, which is exactly
                    // what is written below.
                    conn.setRequestProperty("Content-Length", String.valueOf(data.length + os.size()));
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(data);
                    os.writeTo(outputStream);
                    outputStream.flush();
                    int response = conn.getResponseCode();
                    // Only HTTP 200 counts; other codes become an IOException and get the non-file
                    // error message.
                    if (response != 200) {
                        throw new IOException("code error: " + response);
                    }

                    os.reset();
                    is = conn.getInputStream();
                    if (is != null) {
                        while (true) {
                            size = is.read(bytes);
                            if (size <= 0) {
                                break;
                            }
                            os.write(bytes, 0, size);
                        }
                    }

                    String result = os.toString("UTF-8");
                    Log.d("DHFaq2dianhun upload success " + result);
                    // A 200 body that is not JSON also lands in the catch below.
                    message[0] = new JSONObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Error object for the page: code 7777, data as the text null, and one of two
                    // messages chosen by whether the failure was a FileNotFoundException (no item,
                    // empty path, unreadable or empty file) or anything else.
                    message[0] = new JSONObject();
                    try {
                        message[0].put("code",7777);
                        message[0].put("data","null");
                        if (e instanceof FileNotFoundException){
                            message[0].put("message","图片不存在或无法读取");
                        } else {
                            message[0].put("message","图片签名过程出现异常");
                        }
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // The JSON text goes through JSONObject.quote, so the page function receives one
            // quoted JavaScript string to parse, not an object literal.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavascript("javascript:" + javascript + "(" + JSONObject.quote(String.valueOf(message[0])) + ")");
                }
            });
        }

        /**
         * Uploads a video or replay file in two requests: a GET to the FAQ host for signed upload
         * fields, then a multipart POST of those fields and the file to the host the signing
         * response names. The result, the storage server's JSON or a code 7777 error object, goes
         * to the named page function on the UI thread.
         */
        public void uploadFile(final FileItem item, final String auth, final String javascript) {
            int buffersize = 1024 * 4;
            final JSONObject[] message = new JSONObject[1];
            byte[] bytes = new byte[buffersize];
            String name = null;
            String url = null;
            Map<String, String> params = new HashMap<>();
            HttpURLConnection conn = null;
            ByteArrayOutputStream result = null;
            long length = 0;
            try {
                try {
                    if (item == null) {
                        throw new FileNotFoundException("file is null");
                    }
                    if (TextUtils.isEmpty(item.path)) {
                        throw new FileNotFoundException("path is empty");
                    }
                    // name is the file's last path segment, URI-encoded, and is reused in the
                    // signing query, as the name field and as the multipart filename.
                    File file = new File(item.path);
                    name = Uri.encode(file.getName());
                    if (item.uri == null) {
                        item.uri = Uri.parse(item.path);
                    }
                    String scheme = item.uri.getScheme();
                    InputStream is = null;
                    try {
                        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            is = activity.getContentResolver().openInputStream(item.uri);
                        } else {
                            is = new FileInputStream(file);
                        }
                        // Only counted here: the file is read again while it is sent, never held whole.
                        int size = -1;
                        while ((size = is.read(bytes)) != -1) {
                            length += size;
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                    // An empty stream is reported like a missing file.
                    if (length <= 0) {
                        throw new FileNotFoundException("file is empty");
                    }
                    String host = DHUrl.queryUrl(activity, "faqHost", null);
                    // The signing request carries the counted byte length, the octet-stream type
                    // and the already encoded name.
                    url = host + "/api/auth/user/oss/signature/?timestamp=" + System.currentTimeMillis() + "&type=application%2Foctet-stream&name=" + name + "&size=" + length;
                    Log.d(url);
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("Authorization", auth);
                    conn.setDoInput(true);
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(3000);
                    conn.connect();
                    int response = conn.getResponseCode();
                    if (response != 200) {
                        throw new IOException("code error: " + response);
                    }

                    // result is created only here and reused for the upload response; the upload
                    // phase runs only when this block finished without error, so result is set by
                    // then.
                    result = new ByteArrayOutputStream();
                    try {
                        is = conn.getInputStream();
                        int size = -1;
                        if (is != null) {
                            while (true) {
                                size = is.read(bytes);
                                if (size <= 0) {
                                    break;
                                }
                                result.write(bytes, 0, size);
                            }
                        }

                        String str = result.toString("UTF-8");
                        Log.d("DHFaq2dianhun sign success: " + str);
                        JSONObject json = new JSONObject(str);
                        // 失败
                        if (json.optInt("code") != 0) {
                            // A 200 response with a non-zero code becomes a failure; the server's
                            // message is then replaced by the generic signing-error text below.
                            throw new IOException(json.optString("message"));
                        }
                        // From data, host becomes the POST target with a fresh timestamp, and
                        // accessId, dir, policy, signature and callback become form fields; dir is
                        // sent under the field name key.
                        json = json.getJSONObject("data");
                        url = json.getString("host") + "?timestamp=" + System.currentTimeMillis();
                        Log.d("upload address:" + url);
                        // 组织上传参数
                        params.put("name", name);
                        params.put("OSSAccessKeyId", json.getString("accessId"));
                        params.put("key", json.getString("dir"));
                        params.put("policy", json.getString("policy"));
                        params.put("signature", json.getString("signature"));
                        params.put("callback", json.getString("callback"));
                        params.put("success_action_status", "200");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failures while reading or parsing the signing response land here;
                        // earlier ones (file checks, length count, connect, non-200) reach the
                        // outer catch. Both build the same kind of error object, and a set message
                        // skips the upload phase.
                        message[0]= new JSONObject();
                        try {
                            message[0].put("code",7777);
                            message[0].put("data","null");
                            if (e instanceof FileNotFoundException){
                                message[0].put("message","文件不存在或无法读取");
                            } else {
                                message[0].put("message","文件签名过程出现异常");
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    message[0]= new JSONObject();
                    try {
                        message[0].put("code",7777);
                        message[0].put("data","null");
                        if (e instanceof FileNotFoundException){
                            message[0].put("message","文件不存在或无法读取");
                        } else {
                            message[0].put("message","文件签名过程出现异常");
                        }
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }

            }

            // Upload phase, entered only when signing left no error object.
            if (message[0] == null) {
                try {
                    // 分割字符
                    String boundary = "";
                    // Builds 16 boundary characters from the clock: each step multiplies the seed
                    // by 131 and keeps the low 6 bits, mapping 0–25 to A–Z, 26–51 to a–z (26 + 'G'
                    // is 'a'), 52–61 to 0–9 (52 − 4 is '0') and 62–63 to 9.
                    long seed = System.currentTimeMillis();
                    StringBuilder builder = new StringBuilder();
                    builder.append("----WebKitFormBoundary");
                    //随机生成16个分隔字符
                    for (int i = 0; i < 16; i++) {
                        // 声明一个分割点，然后循环赋值
                        seed *= 131;
                        long random = seed & 63;
                        if (random < 26) {
                            random += 'A';
                        } else if (random < 52) {
                            random += 'G';
                        } else if (random < 62) {
                            random -= 4;
                        } else {
                            random = '9';
                        }
                        builder.append((char) random);
                    }
                    boundary = builder.toString();

                    // 组织参数
                    builder = new StringBuilder();
                    // Each signed field becomes its own part, in HashMap iteration order, and each
                    // part is closed by a boundary line that also opens the next; the file part
                    // always comes last. Field values are written as is.
                    builder.append("--").append(boundary).append("\r\n");
                    for (String key : params.keySet()) {
                        builder.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n");
                        builder.append(params.get(key)).append("\r\n");
                        builder.append("--").append(boundary).append("\r\n");
                    }
                    builder.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(name).append("\"\r\n");
                    builder.append("Content-Type: application/octet-stream\r\n").append("\r\n");

                    // formHeader ends with the file part's headers and blank line; the file bytes
                    // follow it directly, and formFooter closes the body with the final
                    // --boundary--.
                    final byte[] formHeader = builder.toString().getBytes("UTF-8");
                    builder = new StringBuilder();
                    builder.append("\r\n--").append(boundary).append("--\r\n");
                    byte[] formFooter = builder.toString().getBytes("UTF-8");

                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                    // The body length is known in advance from the counted file length, so
                    // fixed-length streaming sends the file without buffering the whole body.
                    conn.setRequestProperty("Content-Length", String.valueOf(formHeader.length + length + formFooter.length));
                    conn.setFixedLengthStreamingMode(formHeader.length + length + formFooter.length);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(formHeader);
                    // The file is opened again the same way as for counting: through the content
                    // resolver for content URIs, otherwise from item.path.
                    InputStream in = ContentResolver.SCHEME_CONTENT.equals(item.uri.getScheme())
                            ? activity.getContentResolver().openInputStream(item.uri) : new FileInputStream(item.path);
                    try {
                        int size;
                        while ((size = in.read(bytes)) != -1) {
                            outputStream.write(bytes, 0, size);
                        }
                    } finally {
                        in.close();
                    }
                    outputStream.write(formFooter);
                    outputStream.flush();
                    int response = conn.getResponseCode();
                    if (response != 200) {
                        throw new IOException("code error: " + response);
                    }

                    // Reuses the signing buffer for the storage response; a body that is not JSON
                    // ends in the upload-error message.
                    result.reset();
                    InputStream is = conn.getInputStream();
                    if (is != null) {
                        int size = -1;
                        while ((size = is.read(bytes)) > 0) {
                            result.write(bytes, 0, size);
                        }
                    }
                    String str = result.toString("UTF-8");
                    Log.d("DHFaq2dianhun upload success: " + str);
                    message[0] = new JSONObject(str);
                } catch (Exception e) {
                    e.printStackTrace();
                    message[0] =new JSONObject();
                    try {
                        message[0].put("code", 7777);
                        message[0].put("data", "null");
                        if (e instanceof FileNotFoundException) {
                            message[0].put("message", "文件不存在或无法读取");
                        } else {
                            message[0].put("message", "文件上传过程出现异常");
                        }
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }

                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // Delivered on the UI thread as a quoted JSON string, as in uploadImage.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavascript("javascript:" + javascript + "(" + JSONObject.quote(String.valueOf(message[0])) + ")");
                }
            });
        }

        /**
         * A selected file: the URI it came from (null for the replay path until uploadFile parses
         * one), its file-system path and its suffix.
         */
        class FileItem {
            public Uri uri;
            public String path;
            public String suffix;

            public FileItem(Uri uri, String path) {
                this.uri = uri;
                this.path = path;
                // The suffix is everything after the last dot: /a/b.mp4 gives mp4. A path with no
                // dot yields the whole path, and a null path throws here.
                suffix = path.substring(path.lastIndexOf('.') + 1);
            }
        }

        /**
         * Filled by onActivityResult and polled by shouldOverrideUrlLoading; each stays null until
         * the first file of its kind is picked.
         */
        private Queue<FileItem> imageQueue;
        private Queue<FileItem> videoQueue;

        /**
         * Applies the cached color, builds the layout for the orientation, sets the window flags
         * and loads the page; configureWebView runs before loadUrl so settings and clients are in
         * place for the first request.
         */
        private void initView(Context context) {

            String dynamicRGB = CacheManager.getString("faqBackColor");
            Log.d("faqBackColor dynamicRGB："+dynamicRGB);
            if(!TextUtils.isEmpty(dynamicRGB)) {
                // Expects r|g|b; for example 26|30|47 matches the defaults red 26, green 30, blue
                // 47. Any other number of parts is ignored, and a non-numeric part throws
                // NumberFormatException out of the constructor.
                String[] rgbArray = dynamicRGB.split("\\|");
                Log.d("rgbArray length:"+rgbArray.length);
                if(rgbArray.length == 3){
                    colorRed = Integer.parseInt(rgbArray[0]);
                    colorGreen = Integer.parseInt(rgbArray[1]);
                    colorBlue = Integer.parseInt(rgbArray[2]);
                    Log.d("red："+colorRed+",green:"+colorGreen+",blue:"+colorBlue);
                }
            }

            // Landscape gets bars on the left and right, portrait a bar on top; isLandScape was
            // fixed when showFaqs read the orientation.
            if (isLandScape) {
                buildRelativeLayout(context);
            } else {
                buildLinearLayout(context);
            }

            setSystemUiVisibility();
            configureWebView(webView);
            webView.loadUrl(url);
        }

        /**
         * From Android P on, two colored bars 50dp wide are pinned to the left and right edges and
         * the WebView sits between them; on older versions the WebView fills the root. 50dp is
         * scaled by density, e.g. 150 px at density 3.
         */
        private void buildRelativeLayout(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = dm.density;
            RelativeLayout.LayoutParams params;
            RelativeLayout root = new RelativeLayout(context);
            webView = new WebView(context);

            root.setBackgroundColor(Color.WHITE);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout layout;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int dp50 = (int) (50 * density);
                params = new RelativeLayout.LayoutParams(dp50, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                layout = new RelativeLayout(context);
                layout.setBackgroundColor(Color.rgb(colorRed, colorGreen, colorBlue));
                // The ids let the WebView's RIGHT_OF and LEFT_OF rules refer to the two bars.
                layout.setId(0x8089);
                root.addView(layout, params);

                params = new RelativeLayout.LayoutParams(dp50, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                layout = new RelativeLayout(context);
                layout.setBackgroundColor(Color.rgb(colorRed, colorGreen, colorBlue));
                layout.setId(0x8090);
                root.addView(layout, params);

                // Replaces the full-size params so the WebView is placed between the bars instead
                // of under them.
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.RIGHT_OF, 0x8089);
                params.addRule(RelativeLayout.LEFT_OF, 0x8090);
            }
            root.addView(webView, params);

            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(root, llparams);
        }

        /**
         * Portrait layout: a vertical LinearLayout with, from Android P on, a 50dp colored bar
         * above the WebView, which takes the rest.
         */
        private void buildLinearLayout(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = dm.density;
            LinearLayout.LayoutParams params;
            LinearLayout root = new LinearLayout(context);
            webView = new WebView(context);

            // Only called when isLandScape is false, so this always resolves to VERTICAL.
            root.setOrientation(isLandScape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

            root.setBackgroundColor(Color.WHITE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int dp50 = (int) (50 * density);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp50);
                RelativeLayout layout = new RelativeLayout(context);
                layout.setBackgroundColor(Color.rgb(colorRed, colorGreen, colorBlue));
                root.addView(layout, params);
            }

            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            root.addView(webView, params);

            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(root, llparams);
        }

        /**
         * Lets the dialog window draw edge to edge behind transparent system bars, into the
         * display cutout on Android P and later, and hides the status and navigation bars, with
         * immersive sticky mode from KitKat on.
         */
        protected void setSystemUiVisibility() {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);

            Bundle bundle = DHFramework.getInstance().getConf(activity).DATA;

            // Same API check as the 50dp bars in both layouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // 	允许内容绘制到刘海区域
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        /**
         * JavaScript and DOM storage are on because the dialog calls page functions and reads
         * window.localStorage; cross-access from file URLs is off while plain file access stays
         * on, and caching is off so the page is fetched again on every open.
         */
        @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
        private void configureWebView(WebView webview) {
            webview.requestFocus();
            webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            WebSettings webSettings = webview.getSettings();
            webSettings.setSavePassword(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setDomStorageEnabled(true);
            webview.removeJavascriptInterface("searchBoxJavaBridge_");
            webview.removeJavascriptInterface("accessibility");
            webview.removeJavascriptInterface("accessibilityTraversal");

            webview.setWebViewClient(new WebViewClient() {

                // Logs, then defers to the default handler, which cancels the load, so a page with
                // a certificate error does not open.
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler
                        , SslError error) {
                    Log.e("SSL Certificate error: " + error);
                    super.onReceivedSslError(view, handler, error);
                }

                // Every navigation comes through here and true is always returned: URLs with an
                // action marker are consumed, any other is loaded into the same WebView. Markers
                // are matched as substrings anywhere in the URL, in this order, so back or close
                // wins over any upload marker.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("FAQ loading: " + url);
                    if (url.contains("action=back") || url.contains("action=close")) {
                        dismiss();
                    } else if (url.contains("action=uploadImg")) {
                        // The queued item is taken at once on the UI thread, before the token
                        // arrives; with nothing queued, item is null and onImageSelect receives
                        // the file-not-found error.
                        final FileItem item = imageQueue != null ? imageQueue.poll() : null;
                        getStoredToken(new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // The token from localStorage becomes the Authorization value, and
                                // the blocking upload is handed to ExecutorManager instead of
                                // running in this callback.
                                ExecutorManager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("begin uploadImg");
                                        uploadImage(item, value, "onImageSelect");
                                    }
                                });
                            }
                        });
                    } else if (url.contains("action=uploadVideo")) {
                        // Same flow as uploadImg, with the video queue, uploadFile and
                        // onVideoSelect.
                        final FileItem item = videoQueue != null ? videoQueue.poll() : null;
                        getStoredToken(new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                ExecutorManager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("begin uploadVideo");
                                        uploadFile(item, value, "onVideoSelect");
                                    }
                                });
                            }
                        });
                    } else if (url.contains("action=uploadReplay")) {
                        // The replay upload uses the path the caller put in the showFaqs map under
                        // uploads_replay_path, not a picked file; with no path, uploadFile gets
                        // null and reports the file-not-found error.
                        getStoredToken(new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                ExecutorManager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("begin uploadReplay");
                                        FileItem item = null;
                                        Object object = extras.get("uploads_replay_path");
                                        if (object != null) {
                                            item = new FileItem(null, object.toString());
                                        } else {
                                            Log.d("uploads_replay is null");
                                        }
                                        uploadFile(item, value, "notifyReplayFileInfo");
                                    }
                                });
                            }
                        });
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }

            });

            // File inputs open an image picker through the Activity; progress and console messages
            // are only logged.
            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    try {
                        // The result returns through the lifecycle callback's onActivityResult,
                        // matched by requestCode.
                        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning false leaves filePathCallback unused, so the page's file input
                    // gets no value; the page learns of the pick through notifyJsFileInfo.
                    return false;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    Log.v("progress: " + newProgress);
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d("onConsoleMessage, msg:" + consoleMessage.message() + ", lineNumber: " + consoleMessage.lineNumber() + ", sourceId: " + consoleMessage.sourceId());
                    return super.onConsoleMessage(consoleMessage);
                }
            });
        }

        /**
         * Undoes the constructor's registration and clears showing so showFaqs can open a new
         * dialog; both happen before the base dismiss.
         */
        @Override
        public void dismiss() {
            DHActivityManager.unRegister(activity, lifeCycleCallback);
            showing = false;
            super.dismiss();
        }
    }
}
