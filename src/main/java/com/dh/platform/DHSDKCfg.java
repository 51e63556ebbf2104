/*
 * Each public method starts from baseParams, which supplies the app and channel ids from the
 * manifest config. It adds its own fields and sends them through post, which unwraps the reply and
 * hands the data object's JSON text to a DataHandler. That handler parses the text with Gson into
 * the entity its callback expects. verifyLogin stores accountid in CacheManager and requestOrder
 * reads it back, so an order placed before a verified login sends "". Every callback runs on the
 * main thread.
 */
package com.dh.platform;

import android.app.Activity;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.platform.callback.LoginResultCallback;
import com.dh.platform.callback.OrderVerifyCallback;
import com.dh.platform.callback.PayOrderCallback;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.utils.TransDataStore;
import com.dh.server.DHUrl;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK server client: form POSTs whose answers are {"result":1,"data":{...}} on success and
 * {"result":0,"msg":"..."} on a refusal.
 */
public class DHSDKCfg {
    private final Gson gson = new Gson();

    /**
     * Link between post and the public methods: onData gets the server's data object as JSON text,
     * and onFailed gets a code and a message.
     */
    private interface DataHandler {
        void onData(String data);

        void onFailed(int errorNo, String strMsg);
    }

    /** Verifies a channel login; the verified login is cached for the other plug-ins. */
    public void verifyLogin(Activity activity, JsonObject channelData, final LoginResultCallback callback) {
        Map<String, String> params = baseParams(activity);
        for (Map.Entry<String, JsonElement> entry : channelData.entrySet()) {
            // Each channel field becomes a form param and can overwrite appid or channelid.
            // getAsString throws for a nested object or a JSON null, so the channel data must be
            // flat.
            params.put(entry.getKey(), entry.getValue().getAsString());
        }
        post(activity, DHUrl.loginUrl(activity), params, new DataHandler() {
            @Override
            public void onData(String data) {
                DHPlatformLoginResult result = gson.fromJson(data, DHPlatformLoginResult.class);
                // The raw data JSON is kept whole, next to the two fields parsed from it.
                CacheManager.putString("loginResult", data);
                // CacheManager.putString removes the key for a null value, so a login answer
                // without a token clears any earlier one.
                CacheManager.putString("accountid", result.accountid);
                CacheManager.putString("token", result.token);
                callback.onResult(result);
            }

            @Override
            public void onFailed(int errorNo, String strMsg) {
                callback.onFailed(errorNo, strMsg);
            }
        });
    }

    /** Asks the server for a new order; the order is saved so a later verification finds it. */
    public void requestOrder(final Activity activity, DHPlatformPayInfo payInfo, final PayOrderCallback callback) {
        Map<String, String> params = baseParams(activity);
        DHPlatformGameUserInfo user = payInfo.getGameUserInfo();
        params.put("proid", payInfo.getProductId());
        // Sent as the float's text: 4.99f gives "4.99" and 5f gives "5.0".
        params.put("price", String.valueOf(payInfo.getPrice()));
        params.put("currency", payInfo.getCurrency());
        // Filled by verifyLogin. Before a verified login this is "".
        params.put("accountid", CacheManager.getString("accountid"));
        // With no game user set, the role fields are sent empty instead of failing.
        params.put("roleid", user == null ? "" : user.roleId);
        params.put("rolename", user == null ? "" : user.roleName);
        post(activity, DHUrl.orderUrl(activity), params, new DataHandler() {
            @Override
            public void onData(String data) {
                DHTransData transData = gson.fromJson(data, DHTransData.class);
                // Saved before the callback runs, so the order is on disk whatever the game does
                // next. A dhorder seen again replaces the old row.
                TransDataStore.getInstance(activity).save(transData);
                callback.onResult(transData);
            }

            @Override
            public void onFailed(int errorNo, String strMsg) {
                callback.onFailed(errorNo, strMsg);
            }
        });
    }

    /** Sends a paid order back, with the channel's proof in its sdkmemo. */
    public void verifyOrder(Activity activity, DHTransData transData, final OrderVerifyCallback callback) {
        Map<String, String> params = baseParams(activity);
        // dhorder identifies the order. gameid, memo and sdkmemo are whatever the caller set, and
        // DHHttpUtils sends a null among them as an empty value.
        params.put("dhorder", transData.dhorder);
        params.put("gameid", transData.getGameid());
        params.put("memo", transData.getMemo());
        params.put("sdkmemo", transData.getSdkmemo());
        post(activity, DHUrl.verifyOrderUrl(activity), params, new DataHandler() {
            @Override
            public void onData(String data) {
                callback.onResult(gson.fromJson(data, DHPlatformOrderResult.class));
            }

            @Override
            public void onFailed(int errorNo, String strMsg) {
                callback.onFailed(errorNo, strMsg);
            }
        });
    }

    private Map<String, String> baseParams(Activity activity) {
        // Called for its side effect: it reloads the manifest meta-data into CacheManager, so the
        // ids read below are current. Its return value is not used.
        DHFramework.getInstance().getConf(activity);
        Map<String, String> params = new HashMap<>();
        // A missing meta-data key gives "" here, not null.
        params.put("appid", CacheManager.getString("dh_appId"));
        params.put("channelid", CacheManager.getString("dh_channelId"));
        return params;
    }

    private void post(Activity activity, String url, Map<String, String> params, final DataHandler handler) {
        DHHttpUtils.post(activity, url, params, new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    // optInt gives 0 when "result" is absent or not a number, so such a reply
                    // counts as a refusal. A string "1" also counts as success, because optInt
                    // converts numeric strings.
                    if (json.optInt("result") == 1) {
                        // getJSONObject throws when data is missing or is not an object, and that
                        // lands in the catch below as a bad answer.
                        handler.onData(json.getJSONObject("data").toString());
                    } else {
                        // A refusal passes its result code, typically 0, as errorNo, with msg or
                        // "" when msg is absent.
                        handler.onFailed(json.optInt("result"), json.optString("msg"));
                    }
                } catch (JSONException e) {
                    // DHHttpUtils also uses -1, for network errors, so only the message text tells
                    // the two apart.
                    handler.onFailed(-1, "bad answer: " + body);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // An HTTP error passes its status here, and a network error passes -1.
                handler.onFailed(errorNo, strMsg);
            }
        });
    }
}
