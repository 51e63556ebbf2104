/*
 * Stand-in for the QooApp open SDK: an app store's sign-in and billing, which this build cannot
 * have. It keeps the store's side in memory so the channel's code runs: sign-in answers for the
 * account a test's own call signs in, purchases answer unpaid unless a test's own call sets them
 * paid, a paid purchase stays for restorePurchases until it is consumed, and the products are
 * those a test's own call sets; a product the store does not sell answers with an error. Without a
 * network it answers with an error.
 */
package com.qooapp.opensdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.qooapp.opensdk.common.PaymentCallback;
import com.qooapp.opensdk.common.QooAppCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QooAppOpenSDK {

    /** What the person does on the store's purchase screen; DECLINED completes with an error code. */
    public enum Payment { UNPAID, PAID, CANCELLED, DECLINED }

    private static final QooAppOpenSDK INSTANCE = new QooAppOpenSDK();
    private static boolean initialized;
    private static String account;
    private static Payment payment = Payment.UNPAID;
    private static JSONArray products = new JSONArray();
    private static final LinkedHashMap<String, JSONObject> unconsumed = new LinkedHashMap<>();

    public static QooAppOpenSDK getInstance() {
        return INSTANCE;
    }

    /** Test control: the store account that signs in; null when the person dismisses sign-in. */
    public static void setAccount(String userId) {
        account = userId;
    }

    /** Test control: how the next purchases end. */
    public static void setPayment(Payment answer) {
        payment = answer;
    }

    /** Test control: the store's products, a JSON array. */
    public static void setProducts(String json) throws JSONException {
        products = new JSONArray(json);
    }

    /** Test control: the store as on a new device. */
    public static void reset() {
        initialized = false;
        account = null;
        payment = Payment.UNPAID;
        products = new JSONArray();
        unconsumed.clear();
    }

    public static void initialize(QooAppCallback callback, Activity activity) {
        if (!online(activity)) {
            callback.onError("network unavailable");
            return;
        }
        initialized = true;
        callback.onSuccess(answer(200, "initialized").toString());
    }

    public void login(QooAppCallback callback, Activity activity) {
        if (!ready(activity, callback)) {
            return;
        }
        if (account == null) {
            callback.onSuccess(answer(401, "sign-in dismissed").toString());
            return;
        }
        try {
            JSONObject user = new JSONObject().put("user_id", account).put("token", UUID.randomUUID().toString())
                    .put("time", System.currentTimeMillis());
            callback.onSuccess(signed(user.toString()).toString());
        } catch (JSONException e) {
            callback.onError(e.toString());
        }
    }

    public void purchase(PaymentCallback callback, Activity activity, String productId, String cpOrderId,
                         String developerPayload) {
        if (!online(activity) || !initialized) {
            callback.onError("store unavailable");
            return;
        }
        JSONObject product = product(productId);
        if (product == null) {
            callback.onError("unknown product " + productId);
            return;
        }
        if (payment == Payment.CANCELLED) {
            callback.onCancel();
            return;
        }
        if (payment == Payment.DECLINED) {
            callback.onComplete(answer(402, "payment declined").toString());
            return;
        }
        if (payment == Payment.UNPAID) {
            callback.onError("payment not completed");
            return;
        }
        try {
            JSONObject order = new JSONObject().put("cpOrderId", cpOrderId).put("product_id", productId)
                    .put("purchase_id", UUID.randomUUID().toString()).put("token", UUID.randomUUID().toString())
                    .put("product_type", product.optString("product_type", "IAP")).put("developer_payload", developerPayload);
            unconsumed.put(order.getString("purchase_id"), order);
            callback.onComplete(signed(order.toString()).toString());
        } catch (JSONException e) {
            callback.onError(e.toString());
        }
    }

    public void restorePurchases(QooAppCallback callback) {
        if (!initialized(callback)) {
            return;
        }
        JSONArray orders = new JSONArray(unconsumed.values());
        try {
            callback.onSuccess(answer(200, "ok").put("data", orders).put("signature", sign(orders.toString())).toString());
        } catch (JSONException e) {
            callback.onError(e.toString());
        }
    }

    public void queryProducts(QooAppCallback callback) {
        if (!initialized(callback)) {
            return;
        }
        try {
            callback.onSuccess(answer(200, "ok").put("data", products).toString());
        } catch (JSONException e) {
            callback.onError(e.toString());
        }
    }

    public void consume(QooAppCallback callback, String purchaseId, String token) {
        JSONObject order = unconsumed.get(purchaseId);
        if (order == null || !order.optString("token").equals(token)) {
            callback.onError("unknown purchase " + purchaseId);
            return;
        }
        unconsumed.remove(purchaseId);
        callback.onSuccess(answer(200, "consumed " + purchaseId).toString());
    }

    public void logout(QooAppCallback callback, Activity activity) {
        if (!ready(activity, callback)) {
            return;
        }
        callback.onSuccess(answer(200, "logged out").toString());
    }

    private static boolean ready(Activity activity, QooAppCallback callback) {
        if (!online(activity)) {
            callback.onError("network unavailable");
            return false;
        }
        return initialized(callback);
    }

    private static boolean initialized(QooAppCallback callback) {
        if (!initialized) {
            callback.onError("not initialized");
        }
        return initialized;
    }

    private static boolean online(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The store's product with that id, null when the store does not sell it. */
    private static JSONObject product(String productId) {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optString("product_id").equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static JSONObject answer(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject signed(String data) throws JSONException {
        return answer(200, "ok").put("data", data).put("signature", sign(data));
    }

    /** The store's signature of what it answers: SHA-256 of the text, in Base64. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
