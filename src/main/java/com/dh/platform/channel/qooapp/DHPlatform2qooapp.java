/*
 * Adapts the QooApp open SDK to the platform's union interface. Each QooApp callback becomes an
 * IDHSDKCallback result made of an operation code and a status, where 0 means success and 1 means
 * failure. One shared instance holds the current activity and callback, and each public entry
 * point replaces them before calling QooApp, so results go to the most recent caller. A payment
 * requests a server order, launches the QooApp purchase, verifies the receipt with the server and
 * consumes it only after that verification succeeds. Purchases left unverified are retried through
 * restorePurchases on resume and after login, once init has succeeded.
 */
package com.dh.platform.channel.qooapp;

import android.app.Activity;
import android.os.Bundle;

import com.dh.DHSDKHelper;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.exception.DHException;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.callback.LoginResultCallback;
import com.dh.platform.callback.OrderVerifyCallback;
import com.dh.platform.callback.PayOrderCallback;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHSKUS;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.utils.TransDataStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.qooapp.opensdk.QooAppOpenSDK;
import com.qooapp.opensdk.common.PaymentCallback;
import com.qooapp.opensdk.common.QooAppCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DHPlatform2qooapp extends IDHPlatformUnion {
    private final String TAG = DHPlatform2qooapp.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance,
     * handed out by getInstance.
     */
    private static DHPlatform2qooapp mDHPlatform2qooapp = new DHPlatform2qooapp();
    private Activity mActivity;
    private IDHSDKCallback mDhsdkCallback;
    /**
     * Static, so it survives repeated init calls; restorePurchases does nothing until QooApp
     * initialization has reported success.
     */
    private static boolean isInited = false;
    /**
     * Time in milliseconds of the last restorePurchases request, used to drop calls that come
     * within two seconds of each other.
     */
    private long checkedTime = 0;
    /**
     * Set by setGameUserInfo and attached to every pay request; stays null until the game supplies
     * it.
     */
    private DHPlatformGameUserInfo gameUserInfo = null;
    /**
     * The pay info and payload of the latest pay call, kept only so uploadAdjustPayEvent can read
     * price, currency and order after the purchase completes.
     */
    private DHPlatformPayInfo currentPayInfo = null;
    private String currentOrderInfo = null;

    private DHPlatform2qooapp() {
    }

    public static DHPlatform2qooapp getInstance() {
        return mDHPlatform2qooapp;
    }

    @Override
    public void reservatMethod(String methodName, String param, IDHSDKCallback dhsdkCallback) {

    }

    @Override
    public String sdkVersion() {
        return "V2.0.6";
    }

    @Override
    public void setDHSDKCallback(IDHSDKCallback dhsdkCallback) {
        mDhsdkCallback = dhsdkCallback;
    }

    @Override
    public void setGameUserInfo(Activity activity, String params, DHPlatformGameUserInfo gameUserInfo) {
        // The object is kept for pay, while the raw params string goes to CacheManager under the
        // key "gameUserInfo".
        this.gameUserInfo = gameUserInfo;
        CacheManager.putString("gameUserInfo", params);
    }

    @Override
    public void init(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;
        DHFramework.getInstance().getConf(mActivity).DATA.getBoolean("isLandScape", true);

        // QooApp is initialized only until one attempt succeeds; after a failure the flag stays
        // false, so a later init call tries again.
        if (!isInited) {
            QooAppOpenSDK.initialize(new QooAppCallback() {
                @Override
                public void onSuccess(String jsonObject) {
                    Log.d(TAG + "init success" + "," + jsonObject);
                    if (!isInited) {//首次init成功
                        mDhsdkCallback.onDHSDKResult(0, 0, "init ok");
                    }
                    isInited = true;
                }

                @Override
                public void onError(String msg) {
                    Log.e(TAG + "init error" + "," + msg);
                    // Unlike success, failure is reported on every attempt, with status 1 and
                    // QooApp's message.
                    mDhsdkCallback.onDHSDKResult(0, 1, msg);
                }
            }, mActivity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        // Each resume retries unverified purchases, subject to the init and two-second checks
        // inside restorePurchases.
        restorePurchases();
    }

    @Override
    public void login(Activity activity, IDHSDKCallback dhsdkCallback) {
        //make sure the callback is first set
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;

        QooAppOpenSDK.getInstance().login(new QooAppCallback() {
            @Override
            public void onSuccess(String jsonobj) {
                Log.d(TAG + " login success:" + jsonobj);
                // Started before the login result is parsed, so pending purchases are retried even
                // when login verification then fails.
                restorePurchases();
                try {
                    JSONObject jsb = new JSONObject(jsonobj);
                    // Only code 200 goes on to server verification; the login data and its
                    // signature are forwarded unchanged as a Gson object.
                    if (jsb.optInt("code") == 200) {
                        JsonObject j = new JsonObject();
                        j.addProperty("data", jsb.optString("data"));
                        j.addProperty("signature", jsb.optString("signature"));

                        DHPlatform.getInstance().getSDKCfg().verifyLogin(mActivity, j, new LoginResultCallback() {
                            @Override
                            public void onResult(DHPlatformLoginResult dhsdkResult) {
                                Gson g = new Gson();
                                try {
                                    String resultStr = g.toJson(dhsdkResult);
                                    // The verified login result reaches the game serialized to
                                    // JSON with operation 1 and status 0.
                                    mDhsdkCallback.onDHSDKResult(1, 0, resultStr);
                                } catch (Exception e) {
                                    new DHException(e).log();
                                    mDhsdkCallback.onDHSDKResult(1, 1, "login exception:" + e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onFailed(int errorNo, String strMsg) {
                                mDhsdkCallback.onDHSDKResult(1, 1, strMsg);
                            }
                        });
                    } else {
                        mDhsdkCallback.onDHSDKResult(1, 1, "code not 200," + jsonobj);
                    }
                } catch (Exception e) {
                    Log.e(TAG + " login exception:" + e.toString());
                    // Any failure to parse the QooApp login response is reported as a login
                    // failure carrying the raw response.
                    mDhsdkCallback.onDHSDKResult(1, 1, "解析失败:" + jsonobj);
                }

            }

            @Override
            public void onError(String msg) {
                Log.e(TAG + " login fail:" + msg);
                mDhsdkCallback.onDHSDKResult(1, 1, "login fail:" + msg);
            }
        }, activity);
    }

    @Override
    public void pay(Activity activity, DHPlatformPayInfo dhsdkPayInfo, IDHSDKCallback dhsdkCallback) {
        //make sure the callback is first set
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;

        // If setGameUserInfo was never called, an empty user info object is attached and kept, so
        // later payments reuse it.
        if (null == gameUserInfo) {
            gameUserInfo = new DHPlatformGameUserInfo();
            Log.e("setGameUserInfo接口未接入");
        }
        dhsdkPayInfo.setGameUserInfo(gameUserInfo);

        currentPayInfo = dhsdkPayInfo;
        Log.d("doPay");
        // The server order comes first; the QooApp purchase starts only from its result, so no
        // purchase is launched without a platform order.
        DHPlatform.getInstance().getSDKCfg().requestOrder(activity, dhsdkPayInfo, new PayOrderCallback() {
            @Override
            public void onResult(final DHTransData dhTransData) {
                String productId = dhTransData.getProid();
                String cpOrderId = dhTransData.dhorder;
                // The whole DHTransData serialized to JSON travels with the purchase as developer
                // payload and is also kept for the analytics event.
                final String developerPayload = DHJsonUtils.toJson(dhTransData);
                currentOrderInfo = developerPayload;
                Log.e("productId:" + productId);
                QooAppOpenSDK.getInstance().purchase(new PaymentCallback() {
                    @Override
                    public void onComplete(String jsonString) {
                        Log.d(TAG + " pay success:" + jsonString);
                        try {
                            JSONObject jsb = new JSONObject(jsonString);
                            int code = jsb.optInt("code");
                            String message = jsb.optString("message", "message");
                            if (code == 200) {
                                // Verification and consumption start here asynchronously; only
                                // code 200 with both data and signature present gets this far, and
                                // a missing key throws into the JSONException branch.
                                doCheckPurchases(jsb.getString("data"), jsb.getString("signature"));
                                uploadAdjustPayEvent();
                                // Success goes back to the game as soon as the QooApp purchase
                                // completes with code 200, before server verification returns.
                                // Verifying and consuming the purchase then runs on its own.
                                mDhsdkCallback.onDHSDKResult(2, 0, "");
                            } else {
                                DHLogger.e("000000::SDK_CLIENT_QOO_PAY", "401", DHLogJson.Json().log("code:" + code + " , message:" + message).toJson());
                                mDhsdkCallback.onDHSDKResult(2, 1, "code:" + code + " , message:" + message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DHLogger.e("000000::SDK_CLIENT_QOO_PAY", "401", DHLogJson.Json().log("JSONException:" + e.toString()).toJson());
                            mDhsdkCallback.onDHSDKResult(2, 1, "解析失败:" + jsonString);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        Log.d(TAG + " pay onError:" + msg);
                        // QooApp errors and non-200 codes are logged remotely as well as returned;
                        // a cancel is only returned, as status 1 with the text "cancel".
                        DHLogger.e("000000::SDK_CLIENT_QOO_PAY", "401", DHLogJson.Json().log("pay fail : " + dhTransData.getProid() + "msg : " + msg).toJson());
                        mDhsdkCallback.onDHSDKResult(2, 1, msg);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG + " pay cancel");
                        mDhsdkCallback.onDHSDKResult(2, 1, "cancel");
                    }
                }, mActivity, productId, cpOrderId, developerPayload);
            }

            @Override
            public void onFailed(int errorNo, String strMsg) {
                // When the server order cannot be created, QooApp is never called and the game
                // receives status 1.
                mDhsdkCallback.onDHSDKResult(2, 1, "request order failed:" + strMsg);
            }
        });
    }


    /**
     * Sends a "sdk_pay" analytics event with price and currency from the current pay info. The
     * orderId value is the full developer payload JSON, not only the order number.
     */
    private void uploadAdjustPayEvent() {
        try {
            // All three values must be present; otherwise only an error is logged and nothing is
            // sent.
            if (mActivity != null && currentPayInfo != null && currentOrderInfo != null) {

                Log.d("DHPlatform2qooapp uploadAdjustPayEvent");
                HashMap<String, Object> eventMap = new HashMap<String, Object>();
                eventMap.put("revenue", currentPayInfo.getPrice());
                eventMap.put("currency", currentPayInfo.getCurrency());
                eventMap.put("orderId", currentOrderInfo);
                DHSDKHelper.getInstance().getAnalysis().trackEvent(mActivity, "sdk_pay", eventMap);
            } else {
                Log.e("DHPlatform2qooapp uploadAdjustPayEvent fail,activiey or payinfo is null");
            }
        } catch (Exception e) {
            Log.e("DHPlatform2qooapp uploadAdjustPayEvent excep:" + e.toString());
        }

    }

    /**
     * 校验订单，校验成功后消耗此单
     */
    private void doCheckPurchases(String data, String sign, JSONObject orderObj) {
        try {
            if (orderObj == null) {
                orderObj = new JSONObject(data);
            }
            Log.d("qooorder:" + orderObj.toString());
            String dhOrderId = orderObj.optString("cpOrderId");
            String purchase_id = orderObj.optString("purchase_id");
            final String token = orderObj.optString("token");
            Log.d("dhOrderId:" + dhOrderId);
            String product_type = orderObj.optString("product_type");
            // Orders whose product_type is anything other than "IAP", including a missing value,
            // are logged and skipped; they are neither verified nor consumed.
            if (!"IAP".equals(product_type)) {
                //如果不是指定的类型
                DHLogger.e("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify failed , product_type is not IAP , data:" + orderObj.toString()).toJson());
                return;
            }

            // The receipt sent for verification is a JSON object holding the unparsed data string
            // and its signature, stored as the transaction's sdkmemo.
            JSONObject sdkObj = new JSONObject();
            sdkObj.put("data", data);
            sdkObj.put("signature", sign);
            String sdkmemo = sdkObj.toString();
            final DHTransData transData = findTransData(sdkmemo, dhOrderId);
            DHPlatform.getInstance().getSDKCfg().verifyOrder(mActivity, transData, new OrderVerifyCallback() {
                @Override
                public void onResult(DHPlatformOrderResult orderResult) {
                    //消耗此单
                    consume(purchase_id, token);
                    Log.d("orderResult:" + orderResult.getResult());
                }

                @Override
                public void onFailed(int errorNo, String strMsg) {
                    DHLogger.e("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify failed , " + transData.toString()).toJson());
                    Log.d("verify failed, errorNo:" + errorNo + ", strMsg:" + strMsg);
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
            DHLogger.e("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify failed, JSONException:" + e.toString()).toJson());
        }
    }

    /**
     * Looks up the locally stored transaction for the order id and attaches the receipt. With no
     * record, it builds a placeholder marked "no db record" whose game id is the dh_appId config
     * value as text; for example, 1001 becomes "1001".
     */
    public DHTransData findTransData(String sdkmemo, String dhOrderId) {
        TransDataStore transDataStore = TransDataStore.getInstance(mActivity);
        DHTransData dhTransData = transDataStore.queryByOrder(dhOrderId);
        if (null == dhTransData) {
            dhTransData = new DHTransData();
            final Bundle params = DHFramework.getInstance()
                    .getConf(mActivity).DATA;
            dhTransData.dhorder = dhOrderId;
            dhTransData.setGameid("" + params.getInt("dh_appId"));
            dhTransData.setMemo("no db record");
            dhTransData.setSdkmemo(sdkmemo);
        } else {
            dhTransData.setSdkmemo(sdkmemo);
        }
        return dhTransData;
    }

    /**
     * Used by pay, where data holds a single order, so the order object is parsed from data.
     */
    private void doCheckPurchases(String data, String sign) {
        doCheckPurchases(data, sign, null);
    }

    /**
     * 恢复之前所有支付成功，但是未校验的订单。
     */
    private void restorePurchases() {
        // Before init succeeds QooApp cannot be queried, so the call returns at once.
        if (!isInited) {
            return;
        }
        // Calls from resume and from login can arrive together; any call within 2000 ms of the
        // last accepted one is dropped, and the time is stamped before the request goes out.
        if (System.currentTimeMillis() - checkedTime < 2000) {
            Log.d("checking...");
            return;
        }
        checkedTime = System.currentTimeMillis();
        QooAppOpenSDK.getInstance().restorePurchases(new QooAppCallback() {
            @Override
            public void onSuccess(String jsonString) {
                Log.d(jsonString);

                try {
                    JSONObject jsb = new JSONObject(jsonString);
                    if (jsb.optInt("code") == 200) {
                        // A non-200 code ends the restore silently; for code 200 each entry is
                        // checked on its own, and a null entry is parsed from data instead.
                        JSONArray jsonArray = jsb.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject orderObj = jsonArray.optJSONObject(i);
                            // Every entry gets the same full data and signature strings, so each
                            // verification sees the whole restored list in its receipt.
                            doCheckPurchases(jsb.optString("data"), jsb.optString("signature"), orderObj);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DHLogger.e("000000::SDK_CLIENT_RESTORE_PURCHASES", "401", DHLogJson.Json().log("restore purchases failed, JSONException:" + e.toString()).toJson());
                }
            }

            @Override
            public void onError(String msg) {
                DHLogger.e("000000::SDK_CLIENT_RESTORE_PURCHASES", "401", DHLogJson.Json().log("restore purchases failed:" + msg).toJson());
            }
        });
    }

    @Override
    public void querySkus(Activity act, ArrayList<String> skuList, final IDHSDKCallback callback) {
        mActivity = act;
        mDhsdkCallback = callback;
        // The skuList argument is not passed on; QooApp returns its own product list.
        QooAppOpenSDK.getInstance().queryProducts(new QooAppCallback() {
            @Override
            public void onSuccess(String jsonString) {
                Log.d(jsonString);
                try {
                    JSONObject jsb = new JSONObject(jsonString);
                    if (jsb.optInt("code") == 200) {
                        JSONArray jsonArray = jsb.getJSONArray("data");
                        ArrayList<DHSKUS> list = new ArrayList<DHSKUS>(jsonArray.length());//接口数据格式
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject skuObj = jsonArray.getJSONObject(i);

                            JSONArray priceArray = skuObj.optJSONArray("price");
                            // Takes the second entry of each product's price array, so every
                            // product needs at least two price entries. With fewer, the
                            // JSONException fails the whole query with "解析失败".
                            JSONObject priceObj = priceArray.getJSONObject(1);
                            DHSKUS dhskus = new DHSKUS();
                            dhskus.productId = skuObj.getString("product_id");//商品code
                            dhskus.productName = skuObj.getString("name");//商品名称
                            dhskus.productPrice = priceObj.getString("amount");//商品价格
                            dhskus.productCurrency = priceObj.getString("currency");//符号
                            dhskus.productTitle = skuObj.getString("name");//商品名称
                            dhskus.productDescription = skuObj.getString("description");//商品描述
                            // The untouched product JSON is kept beside the mapped fields.
                            dhskus.originalData = skuObj.toString();//json中，包含的原始数据
                            list.add(dhskus);
                        }
                        String skuJson = DHJsonUtils.toJson(list);
                        if (null != mDhsdkCallback) {
                            // Products go back as a JSON list with operation 20; every result path
                            // checks the callback for null first.
                            mDhsdkCallback.onDHSDKResult(20, 0, skuJson);
                        }
                    } else if (null != mDhsdkCallback) {
                        mDhsdkCallback.onDHSDKResult(20, 1, jsb.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (null != mDhsdkCallback) {
                        mDhsdkCallback.onDHSDKResult(20, 1, "解析失败");
                    }
                }
            }

            @Override
            public void onError(String msg) {
                if (null != mDhsdkCallback) {
                    mDhsdkCallback.onDHSDKResult(20, 1, msg);
                }
            }
        });
    }

    /**
     * Marks a verified purchase as used in QooApp; the outcome is only logged, both ways, and
     * nothing reaches the game.
     */
    private void consume(String purchase_id, final String token) {
        QooAppOpenSDK.getInstance().consume(new QooAppCallback() {
            @Override
            public void onSuccess(String s) {
                Log.d("consume ok , " + s);
                DHLogger.e("000000::SDK_CLIENT_CONSUME_ORDER", "401", DHLogJson.Json().log("consume ok , " + s).toJson());
            }

            @Override
            public void onError(String s) {
                Log.d("consume error , " + s);
                DHLogger.e("000000::SDK_CLIENT_CONSUME_ORDER", "401", DHLogJson.Json().log("consume error , " + s).toJson());
            }
        }, purchase_id, token);
    }

    @Override
    public void logout(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;

        QooAppOpenSDK.getInstance().logout(new QooAppCallback() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "logout success");
                // Logout results reach the game with operation 4, carrying QooApp's own message
                // for success and for failure.
                mDhsdkCallback.onDHSDKResult(4, 0, s);
            }

            @Override
            public void onError(String s) {
                Log.d(TAG, "logout fail");
                mDhsdkCallback.onDHSDKResult(4, 1, s);
            }
        }, mActivity);

    }

    @Override
    public void exit(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;
        // Only the activity and callback are stored here; exit handling itself is left to the base
        // class.
        super.exit(activity, dhsdkCallback);
    }

    @Override
    public void onDestroy(Activity activity) {
        // Drops the activity and callback so this long-lived instance stops holding them; the next
        // entry point call sets them again.
        mActivity = null;
        mDhsdkCallback = null;
    }


}
