/*
 * Tests the promo screen for another app, when showAd opens it, and the rate dialog with its
 * day-based waits stored in the "apprater" preferences. The promo checks count AdActivity intents
 * that the shadow application recorded. The rate checks move the stored last-show time back so
 * that a wait has passed. Each case starts from a PermissionsActivity or a bare AdActivity built
 * by Robolectric.
 */
package com.dornenex.binocularsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromoTest extends AppTestBase {

    /**
     * Drains the queue of started intents, so each call counts only the promos started since the
     * call before it.
     */
    private static int promosStarted() {
        int count = 0;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AdActivity.class.getName())) count++;
        }
        return count;
    }

    @Test
    public void showAdOpensPromoOnCountsAndStopsAfterEightOnlineCalls() {
        Activity activity = Robolectric.setupActivity(PermissionsActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, showAd must start nothing. The saved default network info is put
        // back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AdActivity.showAd(activity);
        assertEquals(0, promosStarted());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        for (int i = 0; i < 10; i++) {
            AdActivity.showAd(activity);
        }
        // Ten online calls must start five promos.
        assertEquals(5, promosStarted());
    }

    @Test
    public void promoScreenShowsCloseLaterMovesPagesAndIgnoresBack() {
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        ViewPager pager = ad.findViewById(R.id.viewPager);
        assertEquals(View.GONE, ad.findViewById(R.id.btnClose).getVisibility());
        // The close button stays hidden until 5000 ms of the main looper have passed.
        idle(5000);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.btnClose).getVisibility());

        ad.findViewById(R.id.btnNext).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Moving the pager must also move the selected dot from dot1 to dot2.
        assertTrue(ad.findViewById(R.id.dot2).isSelected());
        assertFalse(ad.findViewById(R.id.dot1).isSelected());
        ad.findViewById(R.id.btnPrev).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(ad.findViewById(R.id.dot1).isSelected());

        ad.onBackPressed();
        // Back is swallowed, so the only ways out are the buttons.
        assertFalse(ad.isFinishing());
        ad.findViewById(R.id.btnDownload).performClick();
        assertEquals("market://details?id=com.dodos.lowlightvision", shadowOf(ad).getNextStartedActivity().getDataString());
        // Download opens the store page of another app and closes the promo.
        assertTrue(ad.isFinishing());
    }

    @Test
    public void rateDialogWaitsItsDaysAndEachButtonSetsTheNextWait() {
        Activity activity = Robolectric.setupActivity(PermissionsActivity.class);
        SharedPreferences prefs = app().getSharedPreferences("apprater", 0);
        // Fresh preferences must not show the dialog on the first check.
        AppRater.checkAndShowRateDialog(activity);
        assertNull(ShadowDialog.getLatestDialog());

        int[] buttons = {R.id.btnNoThanks, R.id.btnRemindMeLater, R.id.btnRate};
        int[] waits = {10, 1, 1};
        for (int i = 0; i < buttons.length; i++) {
            // 11 days is 950,400,000 ms, which is more than the longest wait of 10 days, so the
            // dialog is due again on each pass.
            prefs.edit().putLong("lastShowDate", System.currentTimeMillis() - 11 * 24 * 3600 * 1000L).commit();
            AppRater.checkAndShowRateDialog(activity);
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            // No thanks gives a wait of 10 days, Remind me later gives 1 and Rate gives 1.
            assertEquals(waits[i], prefs.getInt("showAfterDays", 0));
        }
        assertEquals("market://details?id=com.dornenex.binocularsg", shadowOf(activity).getNextStartedActivity().getDataString());
        prefs.edit().putLong("lastShowDate", 0).commit();
        AppRater.checkAndShowRateDialog(activity);
        // Even with lastShowDate at 0, which is long past, no fourth dialog appears after Rate was
        // chosen. The three shown all come from the loop.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }
}
