// Stand-in for the TapADN ad SDK: an ad request as the bridge builds it; no ad server is asked.
package com.tapsdk.tapad;

public final class AdRequest {
    long spaceId;
    String rewardName;
    int rewardAmount;

    public static final class Builder {
        private final AdRequest request = new AdRequest();

        public Builder withSpaceId(long id) { request.spaceId = id; return this; }
        public Builder withRewardName(String name) { request.rewardName = name; return this; }
        public Builder withRewardAmount(int amount) { request.rewardAmount = amount; return this; }
        public AdRequest build() { return request; }
    }
}
