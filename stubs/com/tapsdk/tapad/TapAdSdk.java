// Stand-in for the TapADN ad SDK: process-wide initialization and media settings.
package com.tapsdk.tapad;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class TapAdSdk {
    private static final Map<String, String> settings = new HashMap<>();
    private static TapAdConfig config;

    private TapAdSdk() { }

    public static synchronized boolean isInitialized() { return config != null; }
    public static synchronized void init(Context context, TapAdConfig init) { config = init; }
    public static synchronized void putMediaGlobalSettings(String key, String value) { settings.put(key, value); }
}
