/*
 * Bridges a WebView game page to TapAd rewarded video ads through JavaScript-callable methods
 * whose work is posted to the main thread. Each request becomes one Attempt that moves through a
 * consent dialog (only while consent is unset), SDK setup, ad loading, presentation and a single
 * final result. Every status is sent back to the page by a script calling
 * window.BlockKnightAdResult with the request id and a status word. Consent and the
 * personalization switch live in SharedPreferences and are re-read at each decision. The host
 * activity must call onHostPause, onHostResume and shutdown so that backgrounded or destroyed
 * states end pending attempts.
 */
package com.pridalia.knight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapRewardVideoAd;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Consent-gated TapTap rewarded-video bridge for the game page. */
public final class RewardedAds {
    private final Activity activity;
    private final WebView game;
    /**
     * WebView JavaScript interface methods run off the UI thread, and SDK callbacks are posted
     * here too, so attempt state is changed from the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    /**
     * Starts empty so that, if the asset is missing or malformed, the opt lookups return empty
     * strings and zeros and available() reports false.
     */
    private JSONObject config = new JSONObject();
    private TapAdNative client;
    private AlertDialog consentDialog;
    private boolean destroyed;
    private boolean foreground = true;
    /**
     * Holds at most one live request; null when idle, which is what lets request accept a new one.
     */
    private Attempt attempt;
    /**
     * Written directly on the SDK callback thread without posting, and read by debugState.
     */
    private volatile int lastError;
    private volatile String lastErrorMessage = "";

    public RewardedAds(Activity host, WebView view) {
        activity = host;
        game = view;
        prefs = host.getSharedPreferences("tapad_privacy_v1", Activity.MODE_PRIVATE);
        try {
            config = new JSONObject(readAsset("tapad-config.json"));
        } catch (Exception ignored) {
            // A malformed/missing embedded config simply disables ads.
        }
    }

    /**
     * Returns a JSON snapshot for diagnostics, or "{}" if building it throws.
     */
    public String debugState() {
        try {
            // Read once so that "active" and "showing" describe the same attempt.
            Attempt active = attempt;
            return new JSONObject()
                    .put("configured", available())
                    .put("consent", consent())
                    .put("personalized", personalized())
                    .put("sdkInitialized", TapAdSdk.isInitialized())
                    .put("active", active != null)
                    .put("showing", active != null && active.presenting)
                    .put("lastError", lastError)
                    .put("lastErrorMessage", lastErrorMessage)
                    .toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    private String readAsset(String name) throws Exception {
        try (InputStream input = activity.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Reads the whole asset in 8 KB chunks until read returns -1, then decodes the bytes
            // as UTF-8.
            byte[] data = new byte[8192];
            int n;
            while ((n = input.read(data)) >= 0) output.write(data, 0, n);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @JavascriptInterface
    public boolean available() {
        // All four checks must pass: the exact appId literal, positive mediaId and spaceId, and a
        // non-empty mediaKey; a config lacking spaceId yields optLong 0 and so false.
        return !destroyed && "1046106".equals(config.optString("appId"))
                && config.optLong("mediaId") > 0 && config.optLong("spaceId") > 0
                && !config.optString("mediaKey").isEmpty();
    }

    @JavascriptInterface
    public void request(String id) {
        // Ids must be 3 to 120 letters, digits or hyphens; anything else, such as "ab" or "a_b",
        // is dropped with no reply to the page.
        if (id == null || !id.matches("[a-zA-Z0-9-]{3,120}")) return;
        ui.post(() -> {
            if (!available() || !foreground) {
                send(id, "error");
                return;
            }
            // A second request while one is live gets "error" under its own id and leaves the
            // running attempt untouched.
            if (attempt != null) {
                send(id, "error");
                return;
            }
            Attempt current = new Attempt(id);
            // Stored before the dialog opens so that cancel, onHostPause and settings can end the
            // attempt while it is waiting for consent.
            attempt = current;
            if (!prefs.getBoolean("consent", false)) {
                consentDialog = new AlertDialog.Builder(activity)
                        .setTitle("看视频继续")
                        .setMessage("广告由 TapTap 官方 TapADN 提供。观看时会联网处理 IP、设备型号和系统、网络情况及广告交互信息，用于广告投放和反作弊。默认关闭个性化广告、设备标识符、位置和应用列表读取。你可以拒绝并继续正常闯关。")
                        .setPositiveButton("同意并看视频", (d, w) -> {
                            // The dialog can outlive its attempt (a pause may already have
                            // finished it), so consent is stored only while this attempt is still
                            // current.
                            if (!current(current)) return;
                            prefs.edit().putBoolean("consent", true).apply();
                            dismissConsent();
                            load(current);
                        })
                        .setNegativeButton("暂不观看", (d, w) -> finish(current, "cancelled"))
                        .setNeutralButton("查看隐私说明", (d, w) -> {
                            // The attempt ends as cancelled before the privacy view opens, so the
                            // page must request again afterwards.
                            finish(current, "cancelled");
                            showPrivacy();
                        })
                        .setOnCancelListener(d -> finish(current, "cancelled"))
                        .create();
                consentDialog.show();
            } else load(current);
        });
    }

    @JavascriptInterface
    public void cancel(String id) {
        ui.post(() -> {
            // Only the live attempt with a matching id is cancelled; stale, unknown or null ids do
            // nothing.
            if (attempt != null && attempt.id.equals(id)) finish(attempt, "cancelled");
        });
    }

    private boolean consent() {
        return prefs.getBoolean("consent", false);
    }

    private boolean personalized() {
        // Personalization counts only while consent is on, whatever the stored switch says.
        return consent() && prefs.getBoolean("personalized", false);
    }

    private void syncPersonalization() {
        // Pushes "1" or "0" to the SDK's global settings; called before setup and again after a
        // settings change once a client exists.
        TapAdSdk.putMediaGlobalSettings("personal_ads_type", personalized() ? "1" : "0");
    }

    private boolean current(Attempt item) {
        // Every callback checks this, so late SDK events for an ended or replaced attempt, or
        // after shutdown, have no effect.
        return !destroyed && attempt == item && !item.ended;
    }

    private void initialize() {
        // Throwing here lands in load's catch, which reports "error".
        if (!consent()) throw new IllegalStateException("Consent required");
        syncPersonalization();
        // The SDK is set up once per process; later calls only resync personalization and reuse
        // the client.
        if (!TapAdSdk.isInitialized()) {
            TapAdConfig init = new TapAdConfig.Builder()
                    .withMediaId(config.optLong("mediaId"))
                    .withMediaName(config.optString("mediaName"))
                    .withMediaKey(config.optString("mediaKey"))
                    .enableDebug(false)
                    .shakeEnabled(false)
                    .withCustomController(new TapAdCustomController() {
                        public boolean isCanUseLocation() { return false; }
                        public boolean isCanUsePhoneState() { return false; }
                        public boolean isCanUseWifiState() { return false; }
                        public boolean isCanUseWriteExternal() { return false; }
                        public boolean isCanUseAndroidId() { return false; }
                        public boolean isCanUseSensor() { return false; }
                        public boolean isCanUsePhoneMacAddress() { return false; }
                        public boolean alist() { return false; }
                        public boolean isCanUseBssid() { return false; }
                        public boolean isCanUseSsid() { return false; }
                        // Gate OAID by the personalization switch.
                        public boolean isCanUseOaid() { return personalized(); }
                    })
                    .build();
            TapAdSdk.init(activity.getApplicationContext(), init);
        }
        if (client == null) client = TapAdManager.get().createAdNative(activity);
    }

    private void load(Attempt item) {
        // Rechecked because load can run after the consent dialog, by which time the app may be
        // backgrounded or consent revoked.
        if (!current(item) || !foreground || !consent()) {
            finish(item, "cancelled");
            return;
        }
        try {
            // Sent before setup, so a setup failure shows the page "loading" followed by "error".
            send(item.id, "loading");
            initialize();
            AdRequest request = new AdRequest.Builder()
                    .withSpaceId(config.optLong("spaceId"))
                    .withRewardName("本关继续")
                    .withRewardAmount(1)
                    .build();
            client.loadRewardVideoAd(request, new TapAdNative.RewardVideoAdListener() {
                public void onError(int code, String message) {
                    lastError = code;
                    lastErrorMessage = message;
                    // The error code is recorded for debugState, then the attempt ends on the main
                    // thread.
                    ui.post(() -> finish(item, "error"));
                }
                public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                    // Both the load and the cached callbacks reach present; once presenting is
                    // set, the later call returns early.
                    ui.post(() -> present(item, ad));
                }
                public void onRewardVideoCached(TapRewardVideoAd ad) {
                    ui.post(() -> present(item, ad));
                }
            });
            // A 20-second watchdog: if nothing has started presenting by then, the attempt ends
            // with "error"; if it already ended or is showing, this does nothing.
            ui.postDelayed(() -> {
                if (current(item) && !item.presenting) finish(item, "error");
            }, 20000);
        } catch (Exception ignored) {
            finish(item, "error");
        }
    }

    private void present(Attempt item, TapRewardVideoAd ad) {
        // An ad arriving for an ended attempt belongs to no one, so it is disposed here.
        if (!current(item)) { if (ad != null) ad.dispose(); return; }
        if (item.presenting) return;
        if (!foreground || !consent() || ad == null) { finish(item, "error"); return; }
        // An ad that is not yet valid is kept on the attempt, so finish disposes it, and
        // presentation waits for a later callback such as the cached one.
        if (!ad.isValid()) {
            item.ad = ad;
            return;
        }
        item.ad = ad;
        ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
            @Override public void onAdShow(TapRewardVideoAd rewardedAd) {
                ui.post(() -> { if (current(item)) send(item.id, "shown"); });
            }
            @Override public void onAdClick(TapRewardVideoAd rewardedAd) { }
            @Override public void onAdClose(TapRewardVideoAd rewardedAd) {
                ui.post(() -> {
                    if (!current(item)) return;
                    item.closed = true;
                    // Verification can arrive after close: with close at time t and verify at
                    // t+2s, onRewardVerify sees closed and finishes "rewarded"; with no verify by
                    // t+5s, the result is "unrewarded".
                    if (item.verified) finish(item, "rewarded");
                    else ui.postDelayed(() -> { if (current(item)) finish(item, item.verified ? "rewarded" : "unrewarded"); }, 5000);
                });
            }
            @Override public void onVideoComplete(TapRewardVideoAd rewardedAd) { }
            @Override public void onVideoError(TapRewardVideoAd rewardedAd) {
                ui.post(() -> finish(item, "error"));
            }
            @Override public void onRewardVerify(TapRewardVideoAd rewardedAd, boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                ui.post(() -> {
                    // A false verification is ignored, leaving the outcome to the close timer.
                    if (!current(item) || !rewardVerify) return;
                    item.verified = true;
                    if (item.closed) finish(item, "rewarded");
                });
            }
            @Override public void onSkippedVideo(TapRewardVideoAd rewardedAd) { }
            @Override public void onAdValidShow(TapRewardVideoAd rewardedAd) { }
        });
        try {
            // Set before showing so the watchdog and onHostPause leave this attempt to its own
            // callbacks.
            item.presenting = true;
            send(item.id, "shown");
            ad.showRewardVideoAd(activity);
        }
        catch (Exception ignored) { finish(item, "error"); }
    }

    /**
     * The single exit for an attempt: the current check makes repeat calls from timers, errors and
     * closes report only one result.
     */
    private void finish(Attempt item, String result) {
        if (!current(item)) return;
        item.ended = true;
        attempt = null;
        dismissConsent();
        // Disposal errors are swallowed so the result is still sent.
        if (item.ad != null) { try { item.ad.dispose(); } catch (Exception ignored) { } item.ad = null; }
        send(item.id, result);
    }

    private void dismissConsent() {
        AlertDialog dialog = consentDialog;
        // The field is cleared first, so a second call finds nothing to dismiss.
        consentDialog = null;
        if (dialog != null) dialog.dismiss();
    }

    private void send(String id, String result) {
        if (destroyed) return;
        // Both values pass through JSONObject.quote to become JavaScript string literals, and the
        // && guard skips the call when the page has not defined the handler.
        String script = "window.BlockKnightAdResult&&window.BlockKnightAdResult(" + JSONObject.quote(id)
                + "," + JSONObject.quote(result) + ")";
        game.evaluateJavascript(script, null);
    }

    @JavascriptInterface
    public void openPrivacy() {
        ui.post(this::showPrivacy);
    }

    private void showPrivacy() {
        // A throwaway WebView with JavaScript off; it is destroyed when its dialog closes by
        // button or cancel.
        WebView view = new WebView(activity);
        view.getSettings().setJavaScriptEnabled(false);
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                // Links never navigate inside the view: only https links to the two listed hosts
                // open in an external activity, and all others are dropped.
                if ("https".equals(uri.getScheme()) && ("ssp.dirichlet.cn".equals(uri.getHost()) || "developer.taptap.cn".equals(uri.getHost()))) {
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) { }
                }
                return true;
            }
        });
        try {
            view.loadDataWithBaseURL("https://appassets.androidplatform.net/", readAsset("privacy.html"), "text/html", "UTF-8", null);
        } catch (Exception ignored) { view.loadData("联系：contact@knight.example", "text/plain", "UTF-8"); }
        new AlertDialog.Builder(activity).setTitle("隐私说明").setView(view)
                .setPositiveButton("关闭", (d, w) -> view.destroy())
                .setOnCancelListener(d -> view.destroy())
                .show();
    }

    @JavascriptInterface
    public void openSettings() {
        ui.post(() -> new AlertDialog.Builder(activity).setTitle("广告设置")
                .setItems(new String[]{"查看隐私说明", "个性化广告：" + (personalized() ? "开启" : "关闭"), "关闭广告授权"}, (d, w) -> {
                    // Items are handled by index: 0 opens privacy, 1 opens the personalization
                    // switch, 2 revokes consent.
                    if (w == 0) showPrivacy();
                    else if (w == 1) new AlertDialog.Builder(activity)
                            .setTitle("个性化广告").setMessage("开启后，TapADN 可在已获得广告授权时使用设备的匿名广告标识符 OAID。关闭后仍可观看广告，广告相关度可能降低。")
                            .setNegativeButton("关闭", (dd, ww) -> { prefs.edit().putBoolean("personalized", false).apply(); if (client != null) syncPersonalization(); })
                            .setPositiveButton("开启", (dd, ww) -> { prefs.edit().putBoolean("personalized", true).apply(); if (client != null) syncPersonalization(); })
                            .show();
                    else {
                        // Clearing both flags ends any live attempt and makes the next request
                        // show the consent dialog again.
                        prefs.edit().putBoolean("consent", false).putBoolean("personalized", false).apply();
                        Attempt current = attempt;
                        if (current != null) finish(current, "cancelled");
                        if (client != null) syncPersonalization();
                    }
                })
                .setNegativeButton("返回", null).show());
    }

    public void onHostPause() {
        foreground = false;
        Attempt current = attempt;
        // Attempts still loading or waiting for consent end as cancelled; a presenting one
        // continues.
        if (current != null && !current.presenting) finish(current, "cancelled");
        // A presenting ad is not finished here; its own callbacks end it.
    }
    public void onHostResume() { foreground = true; }

    /** Cancels pending work and suppresses further callbacks. */
    public void shutdown() {
        // Finishing runs before destroyed is set, because current and send both refuse work
        // afterwards; this way the page still receives "cancelled" before pending posts and timers
        // are removed.
        Attempt current = attempt;
        if (current != null) finish(current, "cancelled");
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        client = null;
    }

    /**
     * Per-request state; ended is set once, in finish, and ad holds any loaded ad until finish
     * disposes it.
     */
    private static final class Attempt {
        final String id;
        TapRewardVideoAd ad;
        boolean presenting;
        boolean verified;
        boolean closed;
        boolean ended;
        Attempt(String id) { this.id = id; }
    }
}
