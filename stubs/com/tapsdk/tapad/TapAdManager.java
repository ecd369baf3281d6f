// Stand-in for the TapADN ad SDK: hands out ad clients.
package com.tapsdk.tapad;

import android.app.Activity;

public final class TapAdManager {
    private static final TapAdManager INSTANCE = new TapAdManager();

    public static TapAdManager get() { return INSTANCE; }

    public TapAdNative createAdNative(Activity activity) { return new TapAdNative(activity); }
}
