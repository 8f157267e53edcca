/*
 * Robolectric tests of the start-up flow. MainActivity sends the user to PermissionsActivity when
 * the camera permission is missing. The permission screen either reveals its info panel with a
 * settings button or starts MainActivity. The permission request code checked throughout is 100.
 */
package com.dornenex.binocularsg;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    @Test
    public void launchWithoutPermissionGoesToPermissionScreenAndWithItShowsPreview() {
        // No permission is granted yet, so setup runs onCreate and the activity finishes itself
        // after starting the permission screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // startMain grants CAMERA first; the preview is then expected as the first child of
        // layRoot.
        RelativeLayout root = startMain().findViewById(R.id.layRoot);
        assertTrue(root.getChildAt(0) instanceof GPUImageView);
    }

    @Test
    public void deniedShowsInfoWhoseButtonOpensAppSettings() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // Creating the screen is enough to fire the permission request, with code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());

        activity.findViewById(R.id.btnTurnOn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own details page through a package: URI.
        assertEquals("package:com.dornenex.binocularsg", settings.getData().toString());
    }

    @Test
    public void cancelledRequestShowsInfoAndStaysOnPermissionScreen() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // Android delivers empty arrays when a request is interrupted. The screen must show its
        // info panel and stay open, as for a denial.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void grantedStartsCameraScreenAndFinishes() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // The shadow application is granted the permission too, so any check of the real
        // permission state agrees with the result passed in.
        grant(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
