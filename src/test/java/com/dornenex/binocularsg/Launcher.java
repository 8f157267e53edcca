/*
 * Runs the app from its launcher intent as far as the first screen that starts no other screen,
 * and prints that screen's visible texts. Each activity named by a started intent is built and
 * resumed in turn. If it asked for permissions, the permissions are granted in the shadow package
 * manager and the activity's result callback is called by hand. The loop then takes the next
 * intent that any activity started. The last activity built is the one printed.
 */
package com.dornenex.binocularsg;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: starts the manifest's Application and launcher activity, answers
 * permission requests as a user tapping Allow, follows the screens the app starts and prints the
 * one that shows, with its texts. Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The loop stops when no screen has started another, so the activity left after it is the
        // one the user would see.
        for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() == null) continue; // the permission dialog, answered below
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("Started " + screen.getSimpleName());
            // Only the last request of each activity is answered. Robolectric records the request
            // but never calls back.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                System.out.println("Allowed " + String.join(", ", request.requestedPermissions));
                // Granting in the shadow first means that later checkSelfPermission calls already
                // return granted when the callback runs.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        System.out.println("Showing " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. Returning early for a hidden view also skips its whole
     * subtree, so texts inside a GONE layout are never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
