/*
 * Checks the remove-ads panel opened from the main screen through its three outcomes: an unpaid
 * purchase, a paid one and a rewarded video. The billing stub answers every purchase flow as
 * cancelled, so the paid case calls the fragment's BillingManager directly with a purchase.
 * Persistence is checked by clearing AppManager's in-memory flag and calling load(), which must
 * restore what was saved.
 */
package com.dornenex.binocularsg;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dornenex.binocularsg.utils.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RemoveAdsTest extends AppTestBase {

    /**
     * idle(0) lets the panel finish the work it posts when opened, such as the billing setup and
     * details queries.
     */
    private static MainActivity openPanel() {
        MainActivity main = startMain();
        main.findViewById(R.id.btnRemoveAds).performClick();
        idle(0);
        return main;
    }

    @Test
    public void unpaidPurchaseLeavesAdsOn() {
        MainActivity main = openPanel();
        View buy = main.findViewById(R.id.btnBuy);
        assertTrue(buy.isEnabled());
        buy.performClick();
        // The stub's USER_CANCELED answer must end in this toast, with ads left on.
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(AppManager.getInstance().isAdsRemoved);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnRemoveAds).getVisibility());
    }

    @Test
    public void paidPurchaseRemovesAdsForGood() {
        MainActivity main = openPanel();
        // The billing service's paid answer, given here alone: the stand-in always answers unpaid.
        BillingManager billing = ReflectionHelpers.getField(
                main.getSupportFragmentManager().findFragmentById(R.id.content_frame), "billingManager");
        // Purchase's constructor is package-private, so reflection builds one that carries the
        // test's ad-removal sku.
        Purchase noAds = ReflectionHelpers.callConstructor(Purchase.class,
                ClassParameter.from(String.class, "com.dornenex.binocularsg.noads"));
        billing.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(noAds));
        idle(0);
        assertTrue(AppManager.getInstance().isAdsRemoved);
        assertEquals(View.GONE, main.findViewById(R.id.btnRemoveAds).getVisibility());
        // After a paid purchase the buy button is no longer in the view tree at all.
        assertNull(main.findViewById(R.id.btnBuy));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // A gallery started afterwards must hide its banner too.
        assertEquals(View.GONE, gallery.findViewById(R.id.adView).getVisibility());

        AppManager.getInstance().isAdsRemoved = false;
        AppManager.getInstance().load();
        // load() must restore the flag from storage after it was cleared in memory.
        assertTrue(AppManager.getInstance().isAdsRemoved);
    }

    @Test
    public void rewardedVideoRemovesAdsForOneDay() {
        MainActivity main = openPanel();
        main.findViewById(R.id.btnWatch).performClick();
        assertTrue(AppManager.getInstance().isAdsRemovedWithRewardedVideo());
        assertEquals(View.GONE, main.findViewById(R.id.btnRemoveAds).getVisibility());

        // A day later: the reward's time as saved, moved back by 24 hours.
        long rewarded = app().getSharedPreferences("app_settings", 0).getLong("rewardedVideoTime", 0);
        app().getSharedPreferences("app_settings", 0).edit()
                .putLong("rewardedVideoTime", rewarded - 24 * 60 * 60 * 1000L).commit();
        AppManager.getInstance().load();
        assertFalse(AppManager.getInstance().isAdsRemovedWithRewardedVideo());
    }
}
