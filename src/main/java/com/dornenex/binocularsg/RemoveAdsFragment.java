/*
 * Shows a panel with three actions: buy the no-ads item through BillingManager, watch a rewarded
 * video, or close. BillingManager is created at the end of onCreateView and reports back through
 * the listener methods. onItemsAvailable enables the buy button when the listed items include the
 * no-ads SKU. A restored purchase, a successful purchase of that SKU or an earned video reward
 * each lead to adsRemoved. adsRemoved persists AppManager's state, runs the callback given to
 * getInstance and pops the back stack.
 */
package com.dornenex.binocularsg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dornenex.binocularsg.utils.AppManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.List;

/**
 * Panel over the camera screen that removes the ads for good by buying the "noads" item, or for a
 * day by a rewarded video. The callback runs once either removal flag is set.
 */
public class RemoveAdsFragment extends Fragment implements BillingManager.BillingManagerListener {

    private static final String SKU_NO_ADS = "com.dornenex.binocularsg.noads";

    private Runnable callback;
    private BillingManager billingManager;
    private RewardedVideoAd rewardedVideoAd;
    private View btnBuy;

    /**
     * The callback may be null; adsRemoved checks for it before running it.
     */
    public static RemoveAdsFragment getInstance(Runnable callback) {
        RemoveAdsFragment fragment = new RemoveAdsFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remove_ads, container, false);
        btnBuy = view.findViewById(R.id.btnBuy);
        // billingManager is assigned before onCreateView returns the view, so it exists by the
        // time a click can arrive.
        btnBuy.setOnClickListener(v -> billingManager.purchaseItem(SKU_NO_ADS));
        view.findViewById(R.id.btnClose).setOnClickListener(v -> close());

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        // The reward time is recorded before adsRemoved calls save, so the day-long removal is
        // written to preferences.
        rewardedVideoAd.setRewardedVideoAdListener(reward -> {
            AppManager.getInstance().rewardedVideoWatched();
            adsRemoved();
        });
        rewardedVideoAd.loadAd(getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
        view.findViewById(R.id.btnWatch).setOnClickListener(v -> {
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            } else {
                Toast.makeText(getActivity(), "The video is not loaded yet", Toast.LENGTH_SHORT).show();
            }
        });

        billingManager = new BillingManager(getActivity(), this);
        return view;
    }

    @Override
    public void onItemsAvailable(List<SkuDetails> items) {
        for (SkuDetails item : items) {
            // Items with any other SKU are ignored and leave the button as it was.
            if (SKU_NO_ADS.equals(item.getSku())) {
                btnBuy.setEnabled(true);
            }
        }
    }

    @Override
    public void onPurchaseRestored() {
        // No purchase is passed here, so the permanent flag is set directly, unlike
        // onPurchaseSucceed, which checks the SKU first.
        AppManager.getInstance().isAdsRemoved = true;
        adsRemoved();
    }

    @Override
    public void onPurchaseSucceed(Purchase purchase) {
        if (SKU_NO_ADS.equals(purchase.getSku())) {
            AppManager.getInstance().isAdsRemoved = true;
            adsRemoved();
        }
    }

    private void adsRemoved() {
        AppManager.getInstance().save();
        if (callback != null) callback.run();
        close();
    }

    private void close() {
        // getFragmentManager returns null once the fragment is detached, for example when a
        // billing or reward callback arrives after the panel is gone. Nothing is popped then.
        if (getFragmentManager() != null) getFragmentManager().popBackStack();
    }
}
