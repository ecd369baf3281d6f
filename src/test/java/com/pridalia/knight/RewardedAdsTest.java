/*
 * Robolectric tests that start MainActivity through setup, take its WebView and the object
 * registered as "RewardedAds", and call that object the way the page would. PageShadow turns every
 * script the bridge evaluates into an "id result" line in one shared list, so tests can assert on
 * the exact order of answers. The main looper stays paused: run() drains what is queued now, and
 * after() moves the clock forward, which fires TapRewardVideoAd's 15000 ms timer and any delays of
 * the bridge. debugState() gives flags the page never sees.
 */
package com.pridalia.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Each job from the app's start: the launcher Activity, its game WebView and the bridge registered on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RewardedAdsTest.PageShadow.class)
public class RewardedAdsTest {
    private ActivityController<MainActivity> app;
    private WebView game;
    private RewardedAds ads;
    private List<String> page;

    @Before public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The WebView is the content frame's only child because onCreate passes it to
        // setContentView.
        game = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        // This is the live list the shadow appends to, so list indexes in the tests count every
        // answer since setup.
        page = ((PageShadow) Shadow.extract(game)).answers;
        // This returns the instance onCreate registered, so the tests act on the page's own
        // bridge.
        ads = (RewardedAds) shadowOf(game).getJavascriptInterface("RewardedAds");
    }

    /** Keeps every answer that the bridge hands to the game page, as "id result". */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        final List<String> answers = new ArrayList<>();

        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The greedy pattern keeps the last two quoted arguments of a call that ends the
            // script: a script ending in ("ad-1","loading") becomes "ad-1 loading". A script that
            // does not match is stored unchanged.
            answers.add(script.replaceAll(".*\\(\"(.*)\",\"(.*)\"\\)$", "$1 $2"));
        }
    }

    private List<String> run() {
        // idle runs only what is due at the current clock; delayed posts wait for after().
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private List<String> after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return page;
    }

    private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private void click(int button) {
        dialog().getButton(button).performClick();
        // The click handler may post work, so the looper is drained before anyone asserts.
        run();
    }

    private JSONObject state() throws Exception { return new JSONObject(ads.debugState()); }

    /** Requests a video, answering the consent dialog with agree when it shows. */
    private void watch(String id) {
        ads.request(id);
        run();
        // The consent dialog appears only while consent is missing; otherwise the latest dialog
        // has another title and nothing is clicked.
        if ("看视频继续".contentEquals(shadowOf(dialog()).getTitle())) click(AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void startLoadsGamePageWithBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(game).getLastLoadedUrl());
        assertTrue(game.getSettings().getJavaScriptEnabled());
        assertTrue(ads.available());
        String html = new String(app.get().getAssets().open("index.html").readAllBytes());
        assertTrue(html.contains("window.BlockKnightAdResult = function"));
    }

    @Test public void rewardedOnFirstUseThenNoConsentDialog() throws Exception {
        ads.request("ad-1");
        run();
        assertEquals("看视频继续", shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        // Loading comes first, then two shown answers before any reward.
        assertEquals(Arrays.asList("ad-1 loading", "ad-1 shown", "ad-1 shown"), page);
        AlertDialog video = dialog();
        // At 15000 ms the timer marks the video complete and verifies the reward, yet the rewarded
        // answer is expected only after the dialog is closed.
        after(15000);
        video.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("ad-1 rewarded", run().get(3));
        assertTrue(state().getBoolean("consent") && state().getBoolean("sdkInitialized"));

        // With consent stored, a second request goes straight to loading at index 4 without any
        // dialog.
        ads.request("ad-2");
        assertEquals("ad-2 loading", run().get(4));
    }

    @Test public void closedBeforeTheEndIsUnrewardedAfterGrace() {
        watch("ad-1");
        // At 14000 ms the timer has not fired, so closing counts as a skip.
        after(14000);
        click(AlertDialog.BUTTON_POSITIVE);
        // 4900 ms after closing, the page has still heard only "shown".
        assertEquals("ad-1 shown", after(4900).get(page.size() - 1));
        // 5100 ms after closing, unrewarded has arrived, so the grace period ends between those
        // two points.
        assertEquals("ad-1 unrewarded", after(200).get(3));
    }

    @Test public void refusals() {
        // Ids the bridge rejects get no answer at all, not even an error.
        ads.request("ab");
        ads.request("bad id!");
        assertTrue(run().isEmpty());

        ads.request("ad-1");
        // A request made while another attempt is open gets error for its own id, and the first
        // attempt carries on.
        ads.request("ad-2");
        assertEquals(Arrays.asList("ad-2 error"), run());
        // The negative button cancels the waiting attempt.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("ad-1 cancelled", page.get(1));

        ads.request("ad-3");
        run();
        // The neutral button also cancels and then opens the privacy note.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("ad-3 cancelled", page.get(2));
        assertEquals("隐私说明", shadowOf(dialog()).getTitle());
    }

    @Test public void cancelEndsOnlyThePagesOwnAttempt() throws Exception {
        ads.request("ad-1");
        run();
        // An id that is not the open attempt is ignored without any answer.
        ads.cancel("ad-2");
        assertTrue(run().isEmpty());
        ads.cancel("ad-1");
        assertEquals(Arrays.asList("ad-1 cancelled"), run());
        assertFalse(state().getBoolean("active"));
    }

    @Test public void personalizationCountsOnlyWithConsentAndRevokingCancels() throws Exception {
        ads.openSettings();
        run();
        // Item 1 is chosen and confirmed before any consent, and personalization still reads
        // false.
        shadowOf(dialog()).clickOnItem(1);
        run();
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(state().getBoolean("personalized"));

        watch("ad-1");
        // Once consent is given through watch, the earlier choice takes effect.
        assertTrue(state().getBoolean("personalized") && state().getBoolean("showing"));
        ads.openSettings();
        run();
        // Item 2 withdraws consent; the video that is showing is cancelled, and consent,
        // personalization and the open attempt are all cleared.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("ad-1 cancelled", run().get(page.size() - 1));
        JSONObject state = state();
        assertFalse(state.getBoolean("consent") || state.getBoolean("personalized") || state.getBoolean("active"));
    }

    @Test public void privacyNoteOpensOnlyListedHttpsLinksOutside() {
        ads.openPrivacy();
        run();
        WebView note = (WebView) shadowOf(dialog()).getView();
        assertTrue(shadowOf(note).getLastLoadDataWithBaseURL().data.contains("https://ssp.dirichlet.cn/"));
        // Every link is intercepted, including http and unlisted ones, so the note never navigates
        // away.
        for (String url : new String[]{"https://developer.taptap.cn/doc", "http://ssp.dirichlet.cn/", "https://example.com/"}) {
            assertTrue(shadowOf(note).getWebViewClient().shouldOverrideUrlLoading(note, url));
        }
        // Only the first link, the listed https one, starts an outside ACTION_VIEW; exactly one
        // Intent is started.
        Intent opened = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://developer.taptap.cn/doc", opened.getDataString());
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        // The note is filled through loadDataWithBaseURL and never loads a URL of its own.
        assertNull(shadowOf(note).getLastLoadedUrl());
    }

    @Test public void sdkErrorReachesPageAndDebugState() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, TapAdNative calls onError(1001, ...) synchronously, so error
        // follows loading at once.
        shadowOf(network).setActiveNetworkInfo(null);
        watch("ad-1");
        assertEquals(Arrays.asList("ad-1 loading", "ad-1 error"), page);
        // debugState keeps the code and message of the last SDK error.
        assertEquals(1001, state().getInt("lastError"));
        assertEquals("无网络连接", state().getString("lastErrorMessage"));
    }

    @Test public void pauseCancelsAndRefusesUntilResumeAndDestroyEndsAll() throws Exception {
        ads.request("ad-1");
        run();
        // Pausing cancels the open attempt, and requests made while paused get error.
        app.pause();
        ads.request("ad-2");
        assertEquals(Arrays.asList("ad-1 cancelled", "ad-2 error"), run());
        app.resume();
        ads.request("ad-3");
        run();
        assertTrue(state().getBoolean("active"));

        // Destroy runs onDestroy, which calls shutdown and cancels the open attempt, ad-3 at index
        // 2.
        app.pause().stop().destroy();
        assertEquals("ad-3 cancelled", run().get(2));
        assertFalse(ads.available());
        ads.request("ad-4");
        // After shutdown a request gives no answer, even 30000 ms later, so the list stays at 3.
        assertEquals(3, after(30000).size());
    }
}
