// Stand-in for the TapADN ad SDK: loads a rewarded video when the device has a network, without
// asking any ad server.
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class TapAdNative {
    static final int ERROR_NO_NETWORK = 1001;
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());

    TapAdNative(Activity activity) { this.activity = activity; }

    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = network.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            listener.onError(ERROR_NO_NETWORK, "无网络连接");
            return;
        }
        TapRewardVideoAd ad = new TapRewardVideoAd(request);
        main.post(() -> listener.onRewardVideoAdLoad(ad));
        main.post(() -> {
            ad.cached = true;
            listener.onRewardVideoCached(ad);
        });
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TapRewardVideoAd ad);
        void onRewardVideoCached(TapRewardVideoAd ad);
    }
}
