package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads reward (ad service, not served here).
 */
public class RewardItem {
}
