/*
 * Wraps a Play Billing client for a single in-app product and reports results to a
 * BillingManagerListener. The constructor builds the client with itself as the purchase listener
 * and starts an asynchronous connection. When setup succeeds, checkItems queries that product's
 * details and hands them to the listener. purchaseItem launches the store's purchase flow, and its
 * outcome comes back through onPurchasesUpdated. purchaseItem uses the client directly, so it
 * depends on the connection having been set up first.
 */
package com.dornenex.binocularsg;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    private final BillingClient mBillingClient;
    private final Activity mActivity;
    private BillingManagerListener billingManagerListener;

    public BillingManager(Activity activity, BillingManagerListener billingManagerListener) {
        mActivity = activity;
        this.billingManagerListener = billingManagerListener;
        // setListener(this) routes every purchase result from launchBillingFlow to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int response) {
                if (response == BillingClient.BillingResponse.OK) {
                    Log.i(TAG, "onBillingSetupFinished() response: " + response);
                    // Product details are queried only after a successful setup, because queries
                    // on an unconnected client do not succeed.
                    checkItems();
                } else {
                    Log.w(TAG, "onBillingSetupFinished() error code: " + response);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is only logged and the client is not reconnected here.
                Log.w(TAG, "onBillingServiceDisconnected()");
            }
        });
    }

    private void consumePurchase(String purchaseToken) {
        // Consuming releases ownership of the purchase for that token so the item can be bought
        // again. The response is only logged.
        mBillingClient.consumeAsync(purchaseToken, (responseCode, outToken) -> Log.w(TAG, "onConsumeResponse() response code: " + responseCode));
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated() response: " + responseCode);
        // Only the first purchase in the list is passed on, and an OK with an empty list reports
        // nothing. Any other code, including a user cancel or an OK with a null list, reaches the
        // toast branch.
        if (responseCode == BillingClient.BillingResponse.OK
                && purchases != null) {
            if (!purchases.isEmpty() && billingManagerListener != null) {
                billingManagerListener.onPurchaseSucceed(purchases.get(0));
            }
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            if (billingManagerListener != null) {
                billingManagerListener.onPurchaseRestored();
            }
        } else {
            Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the details of the one "noads" SKU as a one-time in-app product. The listener hears
     * only when the response is OK and a list came back.
     */
    private void checkItems() {
        List<String> skus = new ArrayList<>();

        skus.add("com.dornenex.binocularsg.noads");
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
        
        mBillingClient.querySkuDetailsAsync(builder.build(), (responseCode, skuDetailsList) -> {
            Log.d(TAG, "skuDetailsList = " + skuDetailsList);
            if (responseCode == BillingClient.BillingResponse.OK
                    && skuDetailsList != null
                    && billingManagerListener != null) {
                billingManagerListener.onItemsAvailable(skuDetailsList);
            }
        });
    }

    /**
     * Returns as soon as the flow is launched. Success, ownership or failure arrive later in
     * onPurchasesUpdated.
     */
    public void purchaseItem(String sku) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.launchBillingFlow(mActivity, flowParams);
    }

    /**
     * Callbacks arrive from the billing client's asynchronous responses, not from the methods that
     * trigger them.
     */
    public interface BillingManagerListener {
        void onItemsAvailable(List<SkuDetails> items);

        void onPurchaseRestored();

        void onPurchaseSucceed(Purchase purchase);
    }
}
