/*
 * Sets up the process on start. It registers crash reporting, loads AppManager settings, and
 * configures ImageLoader with memory and disk caching and one placeholder drawable for the
 * loading, empty and failed states. It then builds FileManager's path list, runs the rating check
 * and initializes mobile ads. It keeps a static reference for getContext and, as its own activity
 * lifecycle listener, tracks whether an activity is in the foreground and saves AppManager
 * whenever one pauses.
 */
package com.dornenex.binocularsg;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dornenex.binocularsg.utils.AppManager;
import com.dornenex.binocularsg.utils.FileManager;

import io.fabric.sdk.android.Fabric;

public class NVApplication extends MultiDexApplication  implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate; getContext returns null before that.
     */
    private static NVApplication instance;
    /**
     * Action of the local broadcast that the gallery and viewer send when they open and close.
     */
    public static String SHOW_AD = "showAd";
    private static boolean isAnyActivityVisible;

    @Override
    public void onCreate () {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        // Assigned early so later setup steps and activities can use getContext.
        instance = this;

        AppManager.getInstance().load();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_def)
                .showImageForEmptyUri(R.drawable.ic_def)
                .showImageOnFail(R.drawable.ic_def)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .build();

        // Must be initialized before any displayImage call from the gallery or viewer.
        ImageLoader.getInstance().init(config);
        FileManager.getInstance().initPhotosPaths();



        AppRater.app_launched(this);

        MobileAds.initialize(this, getString(R.string.app_id));
        registerActivityLifecycleCallbacks(this);


    }

    public static Context getContext () {
        return instance;
    }

    @Override
    public void onActivityCreated ( Activity activity, Bundle savedInstanceState ) {

    }

    @Override
    public void onActivityStarted ( Activity activity ) {

    }

    @Override
    public void onActivityResumed ( Activity activity ) {
        // One flag covers all activities: a resume sets it and a pause clears it, so it reads
        // false between one activity's pause and the next one's resume.
        isAnyActivityVisible = true;
    }

    @Override
    public void onActivityPaused ( Activity activity ) {
        isAnyActivityVisible = false;
        // Each activity pause is the point where AppManager state gets saved.
        AppManager.getInstance().save();
    }

    @Override
    public void onActivityStopped ( Activity activity ) {

    }

    @Override
    public void onActivitySaveInstanceState ( Activity activity, Bundle outState ) {

    }

    @Override
    public void onActivityDestroyed ( Activity activity ) {

    }

    public static boolean isAnyActivityVisible() {
        return isAnyActivityVisible;
    }

}
