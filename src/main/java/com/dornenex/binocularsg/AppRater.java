/*
 * Decides when to offer a rate-this-app dialog, keeping a start time, a day interval and an
 * opt-out flag in the "apprater" preferences. app_launched seeds the time and a one-day interval
 * on first use. checkAndShowRateDialog shows the dialog once the interval has passed since the
 * stored time. Each dialog button then either opts out or sets the next interval.
 */
package com.dornenex.binocularsg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class AppRater {

    static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // A zero time means nothing has been stored yet, so later launches leave the first stored
        // time alone.
        if (prefs.getLong("lastShowDate",0) == 0) {
            prefs.edit().putLong("lastShowDate", System.currentTimeMillis()).putInt("showAfterDays", 1).apply();
        }
    }

    public static void checkAndShowRateDialog(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        int showAfterDays = prefs.getInt("showAfterDays", 1);
        // The interval is in milliseconds in int arithmetic: one day is 86,400,000 and ten days is
        // 864,000,000. If app_launched never ran, the stored time is 0 and the dialog shows on the
        // first check.
        if (prefs.getLong("lastShowDate",0) + (showAfterDays * 24 * 60 * 60 * 1000) > System.currentTimeMillis()) {
            return;
        }
        // The time is stored before showing, so a dialog dismissed without a button still waits
        // showAfterDays before the next offer.
        prefs.edit().putLong("lastShowDate", System.currentTimeMillis()).apply();
        showRateDialog(activity);
    }

    private static void showRateDialog(final Activity activity) {
        final Dialog dlg = new Dialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_rate_app, null);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(view);
        dlg.show();

        view.findViewById(R.id.btnRate).setOnClickListener(v -> {
            dlg.dismiss();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dornenex.binocularsg")));
            // Setting dontshowagain makes both static methods return at once from now on.
            activity.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", true).apply();
        });

        view.findViewById(R.id.btnRemindMeLater).setOnClickListener(v -> {
            dlg.dismiss();
            activity.getSharedPreferences("apprater", 0).edit().putInt("showAfterDays", 1).apply();
        });

        view.findViewById(R.id.btnNoThanks).setOnClickListener(v -> {
            dlg.dismiss();
            // "No thanks" does not opt out; it only pushes the next offer ten days after the last
            // showing.
            activity.getSharedPreferences("apprater", 0).edit().putInt("showAfterDays", 10).apply();
        });

    }
}
