// Stand-in for the TapADN ad SDK: the settings handed to TapAdSdk.init().
package com.tapsdk.tapad;

public final class TapAdConfig {
    long mediaId;
    String mediaName;
    String mediaKey;
    boolean debug;
    boolean shake;
    TapAdCustomController controller;

    public static final class Builder {
        private final TapAdConfig config = new TapAdConfig();

        public Builder withMediaId(long id) { config.mediaId = id; return this; }
        public Builder withMediaName(String name) { config.mediaName = name; return this; }
        public Builder withMediaKey(String key) { config.mediaKey = key; return this; }
        public Builder enableDebug(boolean on) { config.debug = on; return this; }
        public Builder shakeEnabled(boolean on) { config.shake = on; return this; }
        public Builder withCustomController(TapAdCustomController c) { config.controller = c; return this; }
        public TapAdConfig build() { return config; }
    }
}
