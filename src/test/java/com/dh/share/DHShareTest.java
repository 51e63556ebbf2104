/*
 * Robolectric tests that drive the DHShare singleton through the stub share channel named by the
 * "dh_shareName" meta-data, and check that each call reaches that channel and that its answer
 * comes back through a Recorder callback. The tests also cover the failure answers: no meta-data,
 * an unknown channel, and a variable channel whose target cannot share. They also cover the rate
 * dialog and its three outcomes, and ShareHelper.filterInstalled. The singleton persists across
 * tests, so setUp passes null for its channelShare field and sets the meta-data afresh before
 * every test.
 */
package com.dh.share;

import static com.dh.TestSupport.activity;
import static com.dh.TestSupport.meta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dh.TestSupport;
import com.dh.TestSupport.Recorder;
import com.dh.TestSupport.Result;
import com.dh.platform.channel.qooapp.DHPlatform2qooapp;
import com.dh.share.channel.stub.DHShare2stub;
import com.dh.share.helper.ShareHelper;
import com.qooapp.opensdk.QooAppOpenSDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DHShareTest {
    private Activity activity;
    /**
     * Collects every callback answer in arrival order; tests read the last one, or count them when
     * one call gives several answers.
     */
    private final Recorder recorder = new Recorder();
    /**
     * Shared input for the link, video, invite and bestowal calls; the stub echoes the map's text,
     * so each expected message is built from this same map.
     */
    private final HashMap<String, String> link = new HashMap<>();

    @Before
    public void setUp() {
        // A channel loaded by an earlier test would otherwise stay on the singleton, and
        // likeAndSdkVersionWithoutALoadedChannel depends on none being loaded.
        TestSupport.set(DHShare.getInstance(), "channelShare", null);
        activity = activity();
        // Default routing to the stub; a later meta call replaces these values, as
        // withoutMetaDataInitParamsFail shows by clearing them with meta().
        meta("dh_shareName", "stub");
        link.put("url", "https://example.org/game");
    }

    private Result last() {
        // Answers may come after the call returns (shareLinks is expected on the UI thread), so
        // this waits until at least one result exists before reading.
        TestSupport.await(() -> !recorder.results.isEmpty());
        return recorder.results.get(recorder.results.size() - 1);
    }

    private void assertAnswer(String msg) {
        Result result = last();
        // Status 0 is the success answer the stub gives for every call.
        assertEquals(0, result.status);
        assertEquals(msg, result.msg);
    }

    @Test
    public void initReachesTheNamedChannel() {
        DHShare.getInstance().init(activity, recorder);
        assertAnswer("init ok");
    }

    @Test
    public void shareLinksRunsOnTheUiThread() {
        DHShare.getInstance().shareLinks(activity, link, recorder);
        assertAnswer("link " + link);
    }

    @Test
    public void sharePhoto() {
        HashMap<String, Object> photo = new HashMap<>();
        photo.put("path", "/sdcard/shot.png");
        DHShare.getInstance().sharePhoto(activity, photo, recorder);
        assertAnswer("photo " + photo);
    }

    @Test
    public void shareVideo() {
        DHShare.getInstance().shareVideo(activity, link, recorder);
        assertAnswer("video " + link);
    }

    @Test
    public void shareMultiMedia() {
        // The stub's shareMultiMedia takes an IdentityHashMap, so the test builds that type rather
        // than a HashMap.
        IdentityHashMap<String, String> media = new IdentityHashMap<>();
        media.put("image", "a.png");
        DHShare.getInstance().shareMultiMedia(activity, media, recorder);
        assertAnswer("multimedia " + media);
    }

    @Test
    public void likeUsesTheChannelLoadedBefore() {
        // init with a null callback loads the channel without recording anything, so the only
        // result read afterwards is like's own.
        DHShare.getInstance().init(activity, null);
        DHShare.getInstance().like(activity, "post-7", 2, recorder);
        assertAnswer("like post-7 2");
    }

    @Test
    public void likeAndSdkVersionWithoutALoadedChannel() {
        DHShare.getInstance().like(activity, "post-7", 2, recorder);
        // Unlike the share calls, which load the channel themselves (shareVideo works here without
        // init), like without a prior init answers status 1 "operation fail", and sdkVersion gives
        // an empty string.
        assertEquals("0/1/operation fail", last().toString());
        assertEquals("", DHShare.getInstance().sdkVersion());
    }

    @Test
    public void gameInvite() {
        DHShare.getInstance().gameInvite(activity, link, recorder);
        assertAnswer("invite " + link);
    }

    @Test
    public void gameInviteBestowal() {
        DHShare.getInstance().gameInviteBestowal(activity, link, recorder);
        assertAnswer("bestowal " + link);
    }

    @Test
    public void onActivityResultReachesTheChannel() {
        // No callback is involved; the only evidence that the call reached the channel is the
        // stub's stored request code.
        DHShare.getInstance().onActivityResult(activity, 4242, Activity.RESULT_OK, new Intent());
        assertEquals(4242, DHShare2stub.getInstance().lastRequestCode);
    }

    @Test
    public void versions() {
        DHShare.getInstance().init(activity, null);
        assertEquals("stub-1.0", DHShare.getInstance().sdkVersion());
        // A delta of 0 demands exactly 1.34f.
        assertEquals(1.34f, DHShare.getInstance().pluginVersion(), 0f);
    }

    @Test
    public void variableChannelDelegatesToTheConfiguredChannel() {
        // The variable channel takes its real channel and class name from two more keys. Here they
        // point at the stub, so both calls must be answered by it, in order, giving two results.
        meta("dh_shareName", "variable", "dh_share_variable_channel", "stub",
                "dh_share_variable_classname", "DHShare2stub");
        DHShare.getInstance().init(activity, recorder);
        DHShare.getInstance().shareLinks(activity, link, recorder);
        TestSupport.await(() -> recorder.results.size() == 2);
        assertEquals("init ok", recorder.results.get(0).msg);
        assertEquals("link " + link, recorder.results.get(1).msg);
    }

    @Test
    public void variableChannelFallsBackToAPlatformChannelWhichLacksShareKinds() {
        // QooApp SDK state and the platform class's isInited flag are static, so they are reset to
        // keep earlier runs from changing init's outcome.
        QooAppOpenSDK.reset();
        TestSupport.set(DHPlatform2qooapp.class, "isInited", false);
        // This variable channel points at a platform class rather than a share channel. init still
        // succeeds, but shareLinks answers status 1 "shareLinks not supported".
        meta("dh_shareName", "variable", "dh_share_variable_channel", "qooapp",
                "dh_share_variable_classname", "DHPlatform2qooapp");
        DHShare.getInstance().init(activity, recorder);
        assertEquals("init ok", last().msg);
        // Clearing makes last() wait for shareLinks' answer instead of returning the earlier "init
        // ok".
        recorder.results.clear();
        DHShare.getInstance().shareLinks(activity, link, recorder);
        assertEquals(1, last().status);
        assertEquals("shareLinks not supported", last().msg);
    }

    @Test
    public void withoutMetaDataInitParamsFail() {
        // meta() with no pairs removes dh_shareName, so init answers status 1 "init params fail".
        meta();
        DHShare.getInstance().init(activity, recorder);
        assertEquals(1, last().status);
        assertEquals("init params fail", last().msg);
    }

    @Test
    public void aChannelThatDoesNotLoadFails() {
        // A name with no matching channel class makes the share call answer "operation fail".
        meta("dh_shareName", "nosuchnetwork");
        DHShare.getInstance().shareVideo(activity, link, recorder);
        assertEquals("operation fail", last().msg);
    }

    @Test
    public void aNullCallbackStaysSilent() {
        // With no meta-data and a null callback, the calls must not throw, and after the main
        // looper runs nothing may be recorded.
        meta();
        DHShare.getInstance().shareLinks(activity, link, null);
        DHShare.getInstance().onActivityResult(activity, 1, 0, null);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(recorder.results.isEmpty());
    }

    private AlertDialog rate(HashMap<String, String> info) {
        DHShare.getInstance().rate(activity, info);
        // rate returns nothing, so the shown dialog is taken from Robolectric's latest-dialog
        // record.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void clickRate(HashMap<String, String> info) {
        // With activity checking on, Robolectric's startActivity throws when no activity resolves
        // the intent. The rate code then falls through to its next choice.
        shadowOf(activity.getApplication()).checkActivities(true);
        rate(info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main thread after the click, such as the toast.
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Registers a viewer activity for ACTION_VIEW on exactly this URI, so only that URI resolves.
     */
    private static void resolvable(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.viewer";
        info.activityInfo.name = "com.viewer.View";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void rateDialogFallsBackToTheStrings() {
        // Both a null map and an empty map must give the built-in title and button texts.
        for (HashMap<String, String> info : Arrays.asList(null, new HashMap<String, String>())) {
            AlertDialog dialog = rate(info);
            assertEquals("Enjoying DH Game? Rate us!", shadowOf(dialog).getTitle().toString());
            assertEquals("Rate now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        }
    }

    @Test
    public void rateDialogTakesTheGivenTexts() {
        HashMap<String, String> info = new HashMap<>();
        info.put("title", "Like it?");
        info.put("positiveTxt", "Yes");
        info.put("negativeTxt", "No");
        info.put("msg", "Five stars?");
        AlertDialog dialog = rate(info);
        assertEquals("Like it?", shadowOf(dialog).getTitle().toString());
        assertEquals("Five stars?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void ratePositiveOpensTheStoreListing() {
        // The store URI resolves, so the positive button opens the market listing.
        resolvable("market://details?id=com.dh.plugins");
        clickRate(null);
        assertEquals("market://details?id=com.dh.plugins",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePositiveOpensFailUriWithoutAStore() {
        // Only failUri resolves, so the store attempt fails and the given failUri is opened
        // instead.
        resolvable("https://example.org/rate");
        HashMap<String, String> info = new HashMap<>();
        info.put("failUri", "https://example.org/rate");
        clickRate(info);
        assertEquals("https://example.org/rate", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePositiveToastsWithoutStoreOrFailUri() {
        // Neither a store nor a failUri resolves, so no activity starts and a toast reports the
        // missing store.
        clickRate(new HashMap<String, String>());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No app store found on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterInstalledDropsTheKeyOnlyWhenThePackageIsMissing() {
        String[] inputs = {"facebook", "line", "twitter"};
        // "line" is dropped because its package is not installed; the other keys stay in their
        // order.
        String[] filtered = ShareHelper.filterInstalled(activity, inputs, "jp.naver.line.android", "line");
        assertEquals("facebook,twitter", String.join(",", filtered));

        android.content.pm.PackageInfo line = new android.content.pm.PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(activity.getPackageManager()).installPackage(line);
        // Once the package is installed, or when the key is not among the inputs, the very same
        // array comes back (assertSame), and null input gives null.
        assertSame(inputs, ShareHelper.filterInstalled(activity, inputs, "jp.naver.line.android", "line"));
        assertSame(inputs, ShareHelper.filterInstalled(activity, inputs, "com.missing", "wechat"));
        assertNull(ShareHelper.filterInstalled(activity, null, "com.missing", "line"));
    }
}
