// Stand-in for the TapADN ad SDK: a plain dialog takes the place of the video, which "plays" for a
// fixed length and then verifies the reward.
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public final class TapRewardVideoAd {
    static final long VIDEO_MILLIS = 15000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AdRequest request;
    private RewardAdInteractionListener listener;
    private AlertDialog dialog;
    private boolean complete;
    private boolean disposed;
    boolean cached;

    TapRewardVideoAd(AdRequest request) { this.request = request; }

    public boolean isValid() { return cached && !disposed; }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) { listener = l; }

    public void showRewardVideoAd(Activity activity) {
        dialog = new AlertDialog.Builder(activity).setTitle("广告").setMessage("视频播放中（" + VIDEO_MILLIS / 1000 + " 秒）")
                .setPositiveButton("关闭", (d, w) -> close())
                .setOnCancelListener(d -> close())
                .show();
        listener.onAdShow(this);
        listener.onAdValidShow(this);
        main.postDelayed(() -> {
            complete = true;
            listener.onVideoComplete(this);
            listener.onRewardVerify(this, true, request.rewardAmount, request.rewardName, 0, "");
        }, VIDEO_MILLIS);
    }

    private void close() {
        main.removeCallbacksAndMessages(null);
        if (!complete) listener.onSkippedVideo(this);
        listener.onAdClose(this);
    }

    public void dispose() {
        disposed = true;
        main.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
    }

    public interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd ad);
        void onAdClick(TapRewardVideoAd ad);
        void onAdClose(TapRewardVideoAd ad);
        void onVideoComplete(TapRewardVideoAd ad);
        void onVideoError(TapRewardVideoAd ad);
        void onRewardVerify(TapRewardVideoAd ad, boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);
        void onSkippedVideo(TapRewardVideoAd ad);
        void onAdValidShow(TapRewardVideoAd ad);
    }
}
