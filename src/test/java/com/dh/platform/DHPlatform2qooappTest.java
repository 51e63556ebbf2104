/*
 * Tests the QooApp platform plug-in against a fake QooApp SDK and a stub SDK server under
 * Robolectric. Setup resets the fake SDK with two products, clears the plug-in's static isInited
 * and its checkedTime, and points meta-data at the stub. Tests cover init retry, server-verified
 * login and the cache it fills, payment from order request through verification and consumption,
 * restoring purchases on resume, SKU parsing, and logout and exit. Answers arrive on a recording
 * callback keyed by type: 0 init, 1 login, 2 pay, 3 exit, 4 logout, 20 SKUs.
 */
package com.dh.platform;

import static com.dh.TestSupport.activity;
import static com.dh.TestSupport.meta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dh.TestSupport;
import com.dh.TestSupport.Recorder;
import com.dh.TestSupport.Result;
import com.dh.framework.manager.CacheManager;
import com.dh.platform.callback.PayOrderCallback;
import com.dh.platform.channel.qooapp.DHPlatform2qooapp;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHTransData;
import com.dh.stub.DHStubServer;
import com.qooapp.opensdk.QooAppOpenSDK;
import com.qooapp.opensdk.common.PaymentCallback;
import com.qooapp.opensdk.common.QooAppCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DHPlatform2qooappTest {
    /**
     * gem60 has no product_type, while pass is SUBS. Each lists HKD first and USD second, and the
     * SKU test depends on that order.
     */
    private static final String PRODUCTS = "[{\"product_id\":\"gem60\",\"name\":\"60 gems\",\"description\":\"A pouch\","
            + "\"price\":[{\"amount\":\"30\",\"currency\":\"HKD\"},{\"amount\":\"3.99\",\"currency\":\"USD\"}]},"
            + "{\"product_id\":\"pass\",\"name\":\"Pass\",\"description\":\"Monthly\",\"product_type\":\"SUBS\","
            + "\"price\":[{\"amount\":\"80\",\"currency\":\"HKD\"},{\"amount\":\"9.99\",\"currency\":\"USD\"}]}]";
    private final DHPlatform2qooapp qoo = DHPlatform2qooapp.getInstance();
    private final Recorder recorder = new Recorder();
    private DHStubServer server;
    private Activity activity;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        QooAppOpenSDK.reset();
        QooAppOpenSDK.setProducts(PRODUCTS);
        TestSupport.set(DHPlatform2qooapp.class, "isInited", false);
        // checkedTime limits how often onResume restores purchases; zero lets the first restore
        // run.
        TestSupport.set(qoo, "checkedTime", 0L);
        server = new DHStubServer("1001");
        config(1001);
        activity = activity();
        // Saved so that offline(false) can put the original network back after offline(true) set
        // it to null.
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * An appId the stub does not know, such as 999, makes it refuse orders and logins with
     * "unknown app 999".
     */
    private void config(int appId) {
        meta("dh_appId", appId, "dh_channelId", 7, "dh_serverUrl", server.url());
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void offline(boolean off) {
        // A null active network is how the plug-in sees no connection.
        shadowOf(connectivity()).setActiveNetworkInfo(off ? null : network);
    }

    private void init() {
        qoo.init(activity, recorder);
        assertEquals("init ok", recorder.await(0).msg);
        // Clearing the init answer lets later await and results.get calls see only the call under
        // test.
        recorder.results.clear();
    }

    private Result pay(String productId, QooAppOpenSDK.Payment payment) {
        init();
        // Sets the fake SDK's outcome for the next purchase.
        QooAppOpenSDK.setPayment(payment);
        DHPlatformPayInfo info = new DHPlatformPayInfo();
        info.setProductId(productId);
        // This price and currency are what the tracking event must carry as revenue 3.99.
        info.setPrice(3.99f);
        info.setCurrency("USD");
        qoo.pay(activity, info, recorder);
        return recorder.await(2);
    }

    /** The purchases QooApp would still restore. */
    private static JSONArray unconsumed() throws Exception {
        // Reads whatever the SDK answered, success JSON or error text, as JSON with a data array.
        final String[] answer = new String[1];
        QooAppOpenSDK.getInstance().restorePurchases(new QooAppCallback() {
            @Override
            public void onSuccess(String json) {
                answer[0] = json;
            }

            @Override
            public void onError(String msg) {
                answer[0] = msg;
            }
        });
        return new JSONObject(answer[0]).getJSONArray("data");
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initAnswersOnceAndRetriesAfterAnError() {
        offline(true);
        qoo.init(activity, recorder);
        // Offline, init fails with status 1 and the plug-in stays uninitialised, so the next call
        // retries.
        assertEquals("0/1/network unavailable", recorder.await(0).toString());
        offline(false);
        qoo.init(activity, recorder);
        assertEquals("0/0/init ok", recorder.results.get(1).toString());
        qoo.init(activity, recorder);
        // A third init after a success answers nothing, leaving exactly two results.
        assertEquals(2, recorder.results.size());
    }

    @Test
    public void loginIsVerifiedByTheServer() throws Exception {
        QooAppOpenSDK.setAccount("u42");
        init();
        qoo.login(activity, recorder);
        Result result = recorder.await(1);
        assertEquals(0, result.status);
        JSONObject login = new JSONObject(result.msg);
        assertEquals("qoo-u42", login.getString("accountid"));
        // Login stores the token and the whole login JSON in CacheManager, and the FAQ reads them
        // from there.
        assertEquals(login.getString("token"), CacheManager.getString("token"));
        assertEquals("qoo-u42", new JSONObject(CacheManager.getString("loginResult")).getString("accountid"));
    }

    @Test
    public void loginFailures() {
        init();
        qoo.login(activity, recorder);
        // With no account set in the fake SDK, the stub server answers with a non-200 code.
        assertTrue(recorder.await(1).msg.startsWith("code not 200,"));

        recorder.results.clear();
        offline(true);
        qoo.login(activity, recorder);
        assertEquals("1/1/login fail:network unavailable", recorder.await(1).toString());

        recorder.results.clear();
        offline(false);
        config(999);
        QooAppOpenSDK.setAccount("u42");
        qoo.login(activity, recorder);
        assertEquals("1/1/unknown app 999", recorder.await(1).toString());
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        assertEquals("2/1/payment not completed", pay("gem60", QooAppOpenSDK.Payment.UNPAID).toString());
        // An unpaid purchase leaves nothing to restore.
        assertEquals(0, unconsumed().length());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndTracked() throws Exception {
        assertEquals("2/0/", pay("gem60", QooAppOpenSDK.Payment.PAID).toString());
        // Consumption is asynchronous and logged under this tag, so the test waits for that line
        // before reading the stub.
        TestSupport.await(() -> logged("000000::SDK_CLIENT_CONSUME_ORDER", "consume ok"));
        Map<String, String> verified = server.verified();
        assertEquals(1, verified.size());
        String dhorder = verified.keySet().iterator().next();
        JSONObject memo = new JSONObject(verified.get(dhorder));
        // The memo sent for verification carries the SDK order id as cpOrderId, inside its data
        // string.
        assertEquals(dhorder, new JSONObject(memo.getString("data")).getString("cpOrderId"));
        assertEquals(0, unconsumed().length());
        assertTrue(logged("000000::SDK_CLIENT_EVENT", "sdk_pay "));
        // The log holds escaped JSON, so the pattern includes backslashes; 3.99 is the price set
        // in pay().
        assertTrue(logged("000000::SDK_CLIENT_EVENT", "\\\"revenue\\\":3.99"));
        assertTrue(logged("000000::SDK_CLIENT_EVENT", dhorder));
    }

    @Test
    public void declinedPurchaseFails() {
        assertEquals("2/1/code:402 , message:payment declined", pay("gem60", QooAppOpenSDK.Payment.DECLINED).toString());
    }

    @Test
    public void cancelledPurchase() {
        assertEquals("2/1/cancel", pay("gem60", QooAppOpenSDK.Payment.CANCELLED).toString());
    }

    @Test
    public void refusedOrderRequest() {
        config(999);
        // The order request fails before QooApp is asked to pay.
        assertEquals("2/1/request order failed:unknown app 999", pay("gem60", QooAppOpenSDK.Payment.PAID).toString());
    }

    @Test
    public void nonIapPurchaseIsNotVerified() throws Exception {
        // A SUBS product pays with status 0 but skips verification. The purchase therefore stays
        // unconsumed and the stub records nothing.
        assertEquals(0, pay("pass", QooAppOpenSDK.Payment.PAID).status);
        assertTrue(logged("000000::SDK_CLIENT_VERIFY_ORDER", "product_type is not IAP"));
        assertEquals(1, unconsumed().length());
        assertTrue(server.verified().isEmpty());
    }

    /** A purchase paid in an earlier session whose verification never ran. */
    private void paidEarlier() {
        final DHTransData[] order = new DHTransData[1];
        DHPlatformPayInfo info = new DHPlatformPayInfo();
        info.setProductId("gem60");
        // Requests a real SDK order so the purchase carries a dhorder. It then pays through the
        // fake SDK directly, around the plug-in, so nothing verifies it.
        DHPlatform.getInstance().getSDKCfg().requestOrder(activity, info, new PayOrderCallback() {
            @Override
            public void onResult(DHTransData dhTransData) {
                order[0] = dhTransData;
            }

            @Override
            public void onFailed(int errorNo, String strMsg) {
            }
        });
        TestSupport.await(() -> order[0] != null);
        QooAppOpenSDK.setPayment(QooAppOpenSDK.Payment.PAID);
        QooAppOpenSDK.getInstance().purchase(new PaymentCallback() {
            @Override
            public void onComplete(String json) {
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public void onCancel() {
            }
        }, activity, "gem60", order[0].dhorder, "");
    }

    /**
     * Gives background work time to run and flushes queued main-thread tasks before asserting that
     * nothing happened.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void onResumeRestoresOnlyAfterInitAndNotTwiceWithin2000ms() throws Exception {
        // The fake SDK is initialised directly so purchases work while the plug-in itself is not
        // yet inited.
        QooAppOpenSDK.initialize(new QooAppCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String msg) {
            }
        }, activity);
        paidEarlier();
        // Before plug-in init, onResume does not restore, so nothing gets verified.
        qoo.onResume(activity);
        settle();
        assertTrue(server.verified().isEmpty());

        init();
        // After init, the pending purchase is restored, verified and consumed.
        qoo.onResume(activity);
        TestSupport.await(() -> server.verified().size() == 1);
        TestSupport.await(() -> logged("000000::SDK_CLIENT_CONSUME_ORDER", "consume ok"));
        assertEquals(0, unconsumed().length());

        // A second pending purchase within 2000ms of the last check is left alone: one verified
        // purchase and one unconsumed purchase remain.
        paidEarlier();
        qoo.onResume(activity);
        settle();
        assertEquals(1, server.verified().size());
        assertEquals(1, unconsumed().length());
    }

    @Test
    public void querySkusTakesTheSecondPriceEntry() throws Exception {
        init();
        qoo.querySkus(activity, new ArrayList<String>(), recorder);
        // Type 20 answers querySkus; the empty id list returns both products.
        Result result = recorder.await(20);
        assertEquals(0, result.status);
        JSONArray skus = new JSONArray(result.msg);
        assertEquals(2, skus.length());
        // The price comes from the second entry (USD 3.99), not the first (HKD).
        assertEquals("3.99", skus.getJSONObject(0).getString("productPrice"));
        assertEquals("USD", skus.getJSONObject(0).getString("productCurrency"));
        assertEquals("Monthly", skus.getJSONObject(1).getString("productDescription"));
    }

    @Test
    public void querySkusWithOnePriceEntryFails() throws Exception {
        QooAppOpenSDK.setProducts("[{\"product_id\":\"gem\",\"name\":\"Gem\",\"description\":\"One\","
                + "\"price\":[{\"amount\":\"1\",\"currency\":\"HKD\"}]}]");
        init();
        qoo.querySkus(activity, new ArrayList<String>(), recorder);
        // With a single price entry there is no second entry to read, so parsing fails with this
        // message.
        assertEquals("20/1/解析失败", recorder.await(20).toString());
    }

    @Test
    public void logoutAndExit() {
        init();
        qoo.logout(activity, recorder);
        assertEquals(0, recorder.await(4).status);
        qoo.exit(activity, recorder);
        assertEquals(0, recorder.await(3).status);
    }
}
