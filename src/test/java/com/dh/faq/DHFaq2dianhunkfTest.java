/*
 * Exercises the FAQ customer-service dialog under Robolectric against a local stub server. Setup
 * resets the shared singleton's showing flag and points the app meta-data (ids, bar colour, server
 * URLs) at the stub. It also registers a fake gallery provider and clears the cached login. Tests
 * that need a user log in through the QooApp platform plug-in, which fills the cache the FAQ
 * reads. Helpers open the dialog, find its WebView, and drive the page's URL actions, file chooser
 * and JavaScript callbacks, then check the loaded URL, layout, uploads and the unread-count
 * answer.
 */
package com.dh.faq;

import static com.dh.TestSupport.activity;
import static com.dh.TestSupport.meta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dh.TestSupport;
import com.dh.TestSupport.Recorder;
import com.dh.faq.channel.dianhunkf.DHFaq2dianhunkf;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.DHActivityManager;
import com.dh.platform.channel.qooapp.DHPlatform2qooapp;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.stub.DHStubServer;
import com.qooapp.opensdk.QooAppOpenSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DHFaq2dianhunkfTest {
    /**
     * The FAQ is a singleton, so state left by one test carries into the next; that is why setUp
     * resets its showing flag.
     */
    private final DHFaq2dianhunkf faq = DHFaq2dianhunkf.getInstance();
    private final Recorder recorder = new Recorder();
    /**
     * Extra values passed to showFaqs. Each test starts with vip 3 and may add nick, token or
     * uploads_replay_path.
     */
    private final HashMap<String, Object> info = new HashMap<>();
    private DHStubServer server;
    private Activity activity;

    /** The gallery app: serves picked files by their path, with a type from the file's ending. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The provider has a single DATA column holding the uri's path, so a picked content
            // uri resolves back to a real file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only paths ending in .mp4 count as video; every other path, such as shot.png,
            // reports image/png.
            return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // showing guards against a second dialog. A test that ended with it true would block every
        // later showFaqs.
        TestSupport.set(faq, "showing", false);
        server = new DHStubServer("1001");
        // faqBackColor "10|20|30" is the bar colour that the layout tests expect as Color.rgb(10,
        // 20, 30). dh_serverUrl and faqHost both point at the stub, so the token exchange and the
        // page load both reach it.
        meta("dh_appId", 1001, "dh_channelId", 7, "dh_mode", "hk", "faqBackColor", "10|20|30",
                "dh_serverUrl", server.url(), "faqHost", server.url());
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // Empty cache entries stand for a logged-out game; login() fills them.
        CacheManager.putString("loginResult", "");
        CacheManager.putString("accountid", "");
        CacheManager.putString("token", "");
        activity = activity();
        // init answers the recorder once, and initAnswers checks that answer as result 0.
        faq.init(activity, recorder);
        info.put("vip", "3");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The game logs in through the platform and sets its role. */
    private void login() {
        // Resets the fake QooApp SDK and the plug-in's static isInited flag so that init runs
        // fully. It then logs in as u42, which the stub server turns into account qoo-u42.
        QooAppOpenSDK.reset();
        QooAppOpenSDK.setAccount("u42");
        TestSupport.set(DHPlatform2qooapp.class, "isInited", false);
        Recorder platform = new Recorder();
        DHPlatform2qooapp.getInstance().init(activity, platform);
        DHPlatform2qooapp.getInstance().login(activity, platform);
        // Type 1 is the login answer; status 0 means the stub server verified it.
        assertEquals(0, platform.await(1).status);
        // This role JSON supplies the role_id r1 and the nick Hero One that the service URL is
        // expected to carry.
        DHPlatform2qooapp.getInstance().setGameUserInfo(activity,
                "{\"roleId\":\"r1\",\"roleName\":\"Hero One\"}", new DHPlatformGameUserInfo());
    }

    private Dialog show() {
        faq.showFaqs(activity, info);
        // showFaqs builds the dialog asynchronously, so the helper runs the looper until one
        // exists.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A depth-first search of the view tree that returns the first WebView found, or null.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebView webView(Dialog dialog) {
        return webView(dialog.getWindow().getDecorView());
    }

    private static String tokenOf(String url) {
        // Takes everything after the last "&token=" (7 characters). This relies on token being the
        // final parameter; when it ends the URL, the result is empty.
        return url.substring(url.lastIndexOf("&token=") + 7);
    }

    @Test
    public void initAnswers() {
        assertEquals("0/0/operation ok", recorder.results.get(0).toString());
    }

    @Test
    public void showFaqsExchangesTheTokenAndLoadsTheServicePage() {
        login();
        String url = shadowOf(webView(show())).getLastLoadedUrl();
        // The activity is in portrait, so orientation=portrait. The nick is form-encoded, which
        // turns the space into +.
        assertTrue(url, url.startsWith(server.url() + "/service/?orientation=portrait&network_operators="));
        assertTrue(url, url.contains("&nick=Hero+One&role_id=r1&device_id="));
        assertTrue(url, url.contains("&product_id=1001&userid=qoo-u42&"));
        assertTrue(url, url.contains("&channel_id=7"));
        assertTrue(url, url.contains("&vip=3") && url.contains("&level=1"));
        assertFalse(tokenOf(url).isEmpty());
        // The page gets a token exchanged through the server, not the token cached at login.
        assertNotEquals(CacheManager.getString("token"), tokenOf(url));
    }

    @Test
    public void showFaqsWithoutATokenLoadsWithAnEmptyOne() {
        info.put("nick", "Guest");
        String url = shadowOf(webView(show())).getLastLoadedUrl();
        assertTrue(url, url.contains("&nick=Guest&"));
        // With no login and no token in info, no exchange happens and the token parameter stays
        // empty.
        assertTrue(url, url.endsWith("&token="));
    }

    @Test
    public void aRefusedExchangeShowsNothingAndALaterCallWorks() throws Exception {
        login();
        // The stub never issued this token, so the exchange is refused. The test then waits for
        // showing to fall back to false so that the flag is released.
        info.put("token", "never-issued");
        faq.showFaqs(activity, info);
        TestSupport.await(() -> !(Boolean) TestSupport.get(faq, "showing"));
        assertNull(ShadowDialog.getLatestDialog());
        // Once the bad token is removed the next call shows a dialog, which proves the refusal
        // left nothing blocking.
        info.remove("token");
        assertTrue(show().isShowing());
    }

    @Test
    public void aCallWhileShowingDoesNothingAndOneWithoutAMapShows() {
        show();
        // This call is ignored because showing is still true. Idling the looper lets any queued
        // dialog appear before the count is taken.
        faq.showFaqs(activity, info);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        TestSupport.set(faq, "showing", false);
        // The overload without a map shows a dialog as well.
        faq.showFaqs(activity);
        TestSupport.await(() -> ShadowDialog.getShownDialogs().size() == 2);
    }

    @Test
    public void portraitLayoutStacksABarOverThePage() {
        // The WebView's parent is the root layout. In portrait it is vertical, and its first child
        // is the coloured bar above the page.
        LinearLayout root = (LinearLayout) webView(show()).getParent();
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) root.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void landscapeLayoutPutsBarsBesideThePage() {
        // +land only affects activities created afterwards, so a new activity is built and init is
        // called again.
        RuntimeEnvironment.setQualifiers("+land");
        activity = activity();
        faq.init(activity, recorder);
        Dialog dialog = show();
        assertTrue(shadowOf(webView(dialog)).getLastLoadedUrl().contains("orientation=landscape"));
        // The landscape layout gives its side views these fixed ids; the one named left carries
        // the bar colour.
        View left = dialog.findViewById(0x8089);
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) left.getBackground()).getColor());
        assertTrue(dialog.findViewById(0x8090) != null);
    }

    @Test
    public void closeActionDismisses() {
        Dialog dialog = show();
        WebView web = webView(dialog);
        // The page asks to close by loading a URL with action=close, which the client intercepts
        // instead of loading.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/service/?action=close");
        assertFalse(dialog.isShowing());
        // Dismissal clears the guard, so a new call shows a second dialog.
        faq.showFaqs(activity, info);
        TestSupport.await(() -> ShadowDialog.getShownDialogs().size() == 2);
    }

    @Test
    public void execExtendedAnswersTheUnreadCount() throws Exception {
        login();
        // The stub reports 3 unread messages for account qoo-u42 and role r1, the ids that login()
        // set.
        server.setUnread("qoo-u42", "r1", 3);
        faq.execExtended(activity, "{}", recorder);
        // Type 44 answers execExtended, and its msg is JSON holding the unread count.
        JSONObject data = new JSONObject(recorder.await(44).msg);
        assertEquals(3, data.getInt("unread"));
    }

    @Test
    public void execExtendedNeedsALogin() {
        faq.execExtended(activity, "{}", recorder);
        // Without a login, execExtended fails with status 1 and exactly this message.
        assertEquals("44/1/pleace login", recorder.await(44).toString());
    }

    /** Asks the page's action, answers its token request, and gives back the JSON the page gets. */
    private JSONObject pageAction(WebView web, String action, String function, String token) throws Exception {
        ShadowWebView page = shadowOf(web);
        // Loading the action URL makes the client evaluate JavaScript to fetch the page's token.
        // The test answers that with the given token, quoted as a JSON string.
        page.getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/service/?action=" + action);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + token + "\"");
        // The upload then finishes asynchronously, so the helper waits until the client calls the
        // named page function with a quoted string.
        TestSupport.await(() -> page.getLastEvaluatedJavascript().startsWith("javascript:" + function + "(\""));
        String js = page.getLastEvaluatedJavascript();
        // Cuts out what lies between the first "(" and the final ")". It parses that quoted
        // argument to a String, then parses that String as the JSON object. For example,
        // onImageSelect("{\"code\":0}") gives {"code":0}.
        return new JSONObject((String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.length() - 1)).nextValue());
    }

    /** The person picks a file in the page's chooser; the game hands the result on. */
    private void pick(WebView web, File file) {
        // Opening the chooser must start an ACTION_PICK activity for result. Its result is then
        // fed back with request code 88 through DHActivityManager.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, null, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, chooser.getAction());
        Uri picked = Uri.parse("content://gallery.test" + file.getAbsolutePath());
        DHActivityManager.onActivityResult(activity, 88, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills the file with fixed bytes (i*7 cut to a byte), so its contents and size are
            // the same on every run.
            bytes[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void pickedImageIsUploaded() throws Exception {
        login();
        WebView web = webView(show());
        String token = tokenOf(shadowOf(web).getLastLoadedUrl());
        pick(web, file("shot.png", 500));
        // After the pick, the page is first told the file's extension.
        assertEquals("javascript:notifyJsFileInfo('png')", shadowOf(web).getLastEvaluatedJavascript());
        JSONObject answer = pageAction(web, "uploadImg", "onImageSelect", token);
        assertEquals(0, answer.getInt("code"));
        String name = answer.getJSONObject("data").getString("name");
        // The size reported to the page must equal what the stub stored under the returned name.
        assertEquals(server.file(name).length, answer.getJSONObject("data").getInt("size"));
    }

    @Test
    public void pickedVideoIsUploadedThroughTheSignedHost() throws Exception {
        login();
        WebView web = webView(show());
        String token = tokenOf(shadowOf(web).getLastLoadedUrl());
        pick(web, file("clip.mp4", 3000));
        JSONObject answer = pageAction(web, "uploadVideo", "onVideoSelect", token);
        assertEquals(answer.toString(), 0, answer.getInt("code"));
        assertEquals("clip.mp4", answer.getJSONObject("data").getString("name"));
        assertEquals(3000, answer.getJSONObject("data").getInt("size"));
        // For video, the answer keeps the original name and size, and the stub stores the bytes
        // under the returned key.
        assertEquals(3000, server.file(answer.getJSONObject("data").getString("key")).length);
    }

    @Test
    public void replayFileIsUploadedAndAMissingOneAnswers7777() throws Exception {
        login();
        info.put("uploads_replay_path", file("match.replay", 1200).getAbsolutePath());
        WebView web = webView(show());
        String token = tokenOf(shadowOf(web).getLastLoadedUrl());
        // The replay path comes from info rather than the chooser, and its 1200-byte size is
        // echoed back to the page.
        assertEquals(1200, pageAction(web, "uploadReplay", "notifyReplayFileInfo", token)
                .getJSONObject("data").getInt("size"));

        info.put("uploads_replay_path", "/no/such/match.replay");
        // A path with no file behind it answers code 7777 through the same page function.
        assertEquals(7777, pageAction(web, "uploadReplay", "notifyReplayFileInfo", token).getInt("code"));
    }
}
