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
import android.widget.TextView;

public class AppRater {

    /**
     * Seeds lastShowDate only on the first recorded launch, so the first dialog waits a full day.
     * Later launches leave it unchanged.
     */
    static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        if (Long.valueOf(prefs.getLong("lastShowDate",0)) == 0) {
            prefs.edit().putLong("lastShowDate", System.currentTimeMillis()).putInt("showAfterDays", 1).apply();
        }
    }

    public static void checkAndShowRateDialog(final Activity mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        int showAfterDays = prefs.getInt("showAfterDays", 1);
        // The interval is computed in int milliseconds. 10 days is 864,000,000 and fits, but 25 or
        // more days would overflow. With lastShowDate still 0, the dialog shows at once.
        if (Long.valueOf(prefs.getLong("lastShowDate",0)) + (showAfterDays * 24 * 60 * 60 * 1000) > System.currentTimeMillis()) {
            return;
        }
        // Stamped before showing, so closing the dialog without any button still waits
        // showAfterDays before the next one.
        prefs.edit().putLong("lastShowDate", System.currentTimeMillis()).apply();
        showRateDialog(mContext);
    }

    private static void showRateDialog(final Activity mContext) {
        final Dialog dlg = new Dialog(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_rate_app, null);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(view);
        dlg.show();

        ((TextView) view.findViewById(R.id.btnRate)).setOnClickListener(view1 -> {
            dlg.dismiss();
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dornenex.binocularsg")));
            mContext.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", true).apply();
        });

        view.findViewById(R.id.btnRemindMeLater).setOnClickListener(view12 -> {
            dlg.dismiss();
            // Remind later waits one more day and No thanks waits ten. Only Rate stops the dialog
            // for good.
            mContext.getSharedPreferences("apprater", 0).edit().putInt("showAfterDays", 1).apply();
        });

        view.findViewById(R.id.btnNoThanks).setOnClickListener(view13 -> {
            dlg.dismiss();
            mContext.getSharedPreferences("apprater", 0).edit().putInt("showAfterDays", 10).apply();
        });

    }
}
