/*
 * Static helpers shared by the Robolectric test classes, which run under RobolectricTestRunner by
 * extending this class. mainController grants the camera permission before building MainActivity,
 * since without it the activity leaves for the permission screen. idle advances the main looper
 * clock so posted and delayed work runs. addFile creates media in the same folder FileManager
 * scans, then rescans it.
 */
package com.dornenex.binocularsg;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.dornenex.binocularsg.utils.FileManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the app as Robolectric starts it, files in its folder, touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static ActivityController<MainActivity> mainController() {
        grant(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity startMain() {
        return mainController().get();
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event goes straight to the view's
        // dispatchTouchEvent rather than through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app().getString(R.string.folder_name));
    }

    /** An empty file in the app's folder, modified at the given second; the list is rescanned. */
    static File addFile(String name, long second) throws Exception {
        File file = new File(folder(), name);
        folder().mkdirs();
        file.createNewFile();
        // setLastModified takes milliseconds, so the second is scaled; FileManager sorts by this
        // time, newest first.
        file.setLastModified(second * 1000);
        // FileManager keeps its list in memory, so without this rescan the new file would not
        // appear in it.
        FileManager.getInstance().initPhotosPaths();
        return file;
    }
}
