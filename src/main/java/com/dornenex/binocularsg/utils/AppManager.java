/*
 * A lazily created singleton holding two ads settings: a permanent removal flag and the time a
 * rewarded video was last watched. load and save copy both values from and to the "app_settings"
 * SharedPreferences. Changes made in memory persist only after save is called.
 */
package com.dornenex.binocularsg.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dornenex.binocularsg.NVApplication;

/**
 * The app's settings: whether ads are removed, by purchase or for a day by a rewarded video.
 */
public class AppManager {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long REWARD_DURATION = 24 * 60 * 60 * 1000L;
    private static AppManager instance;

    public boolean isAdsRemoved;
    private long rewardedVideoTime;

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public boolean isAdsRemovedWithRewardedVideo() {
        // With the default time of 0, the difference is the whole current epoch time, far over a
        // day, so this is false until a video is watched. If a video was watched at time T, a
        // check at T+23h returns true and a check at exactly T+24h returns false.
        return System.currentTimeMillis() - rewardedVideoTime < REWARD_DURATION;
    }

    /**
     * Removes ads for one day from now.
     */
    public void rewardedVideoWatched() {
        rewardedVideoTime = System.currentTimeMillis();
    }

    public void load() {
        SharedPreferences prefs = getPreferences();
        isAdsRemoved = prefs.getBoolean("isAdsRemoved", false);
        rewardedVideoTime = prefs.getLong("rewardedVideoTime", 0);
    }

    public void save() {
        getPreferences().edit()
                .putBoolean("isAdsRemoved", isAdsRemoved)
                .putLong("rewardedVideoTime", rewardedVideoTime)
                .apply();
    }

    private SharedPreferences getPreferences() {
        return NVApplication.getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }
}
