package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads rewarded video listener (ad service, not served here).
 */
public interface RewardedVideoAdListener {
    void onRewarded(RewardItem reward);
}
