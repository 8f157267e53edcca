package com.crashlytics.android;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (crash reporting service, not served here). Started, it writes an
 * uncaught exception's stack trace to crash.log in the app's files folder, then hands the
 * exception on to the handler that was set before.
 */
public class Crashlytics extends Kit {

    @Override
    protected void onStart(Context context) {
        final File log = new File(context.getFilesDir(), "crash.log");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
                e.printStackTrace(out);
            } catch (Exception ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }
}
