/*
 * Robolectric tests of MainActivity's camera screen: camera lifecycle across pause and resume,
 * held and tapped zoom and exposure controls, colour filters, tap-to-focus, capture and recording
 * into FileManager, the compass heading, and the interstitial ad gate. Private state is read and
 * set through ReflectionHelpers by field name (cameraLoader, scaleFilter, saturationFilter,
 * lastAdShown, mIsRecording), so renaming those fields in MainActivity breaks these tests. Camera
 * and sensor behaviour comes from Robolectric shadows, and BrokenCamera replaces the no-argument
 * Camera.open() with one that throws.
 */
package com.dornenex.binocularsg;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornenex.binocularsg.utils.AppManager;
import com.dornenex.binocularsg.utils.CameraLoader;
import com.dornenex.binocularsg.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraScreenTest extends AppTestBase {

    /**
     * Reads the CameraLoader held by MainActivity; this gives null once the loader has released
     * its camera.
     */
    private static Camera camera(MainActivity main) {
        return ReflectionHelpers.<CameraLoader>getField(main, "cameraLoader").getCamera();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int progress(MainActivity main, int id) {
        return ((ProgressBar) main.findViewById(id)).getProgress();
    }

    /**
     * Presses, lets the main looper run for the given time so repeating steps fire, releases, then
     * idles 200 ms more so work posted after the release also runs. With 0 ms this acts as a
     * single tap.
     */
    private static void hold(View button, long millis) {
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        idle(millis);
        touch(button, MotionEvent.ACTION_UP, 0, 0);
        idle(200);
    }

    @Test
    public void pauseReleasesCameraAndRemovesPreviewAndResumeOpensAgain() {
        ActivityController<MainActivity> controller = mainController();
        MainActivity main = controller.get();
        Camera camera = camera(main);
        assertTrue(shadowOf(camera).isPreviewing());
        ViewGroup root = main.findViewById(R.id.layRoot);
        View preview = root.getChildAt(0);

        // Pausing must release the camera, clear the loader's reference and take the preview view
        // out of layRoot; resuming opens a new camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera(main));
        assertEquals(-1, root.indexOfChild(preview));

        controller.resume();
        assertNotNull(camera(main));
    }

    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        /**
         * Only the no-argument open is replaced, which CameraLoader calls when its scan finds no
         * back camera.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void cameraThatCannotOpenShowsToast() {
        startMain();
        // The toast text comes from MainActivity's handling of the exception thrown out of
        // openCamera.
        assertEquals("Failed to open the camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdingZoomMovesTextAndBarWithinOneToThirty() {
        MainActivity main = startMain();
        assertEquals("1.0x", text(main, R.id.txtZoom));
        // The press itself makes one step of 0.1, before any looper time passes.
        touch(main.findViewById(R.id.btnZoomPlus), MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals("1.1x", text(main, R.id.txtZoom));
        assertEquals(1, progress(main, R.id.zoomBar));
        // After 100 ms of holding, the value has advanced two more steps.
        idle(100);
        assertEquals("1.3x", text(main, R.id.txtZoom));
        hold(main.findViewById(R.id.btnZoomPlus), 5000);
        assertEquals("30.0x", text(main, R.id.txtZoom));
        // The bar counts 0.1 steps above 1.0x: (30.0 - 1.0) / 0.1 = 290. A 5 s hold is enough to
        // reach the cap in either direction.
        assertEquals(290, progress(main, R.id.zoomBar));
        hold(main.findViewById(R.id.btnZoomMinus), 5000);
        assertEquals("1.0x", text(main, R.id.txtZoom));
        assertEquals(0, progress(main, R.id.zoomBar));
    }

    @Test
    public void zoomUsesCameraRatiosThenScaleFilter() {
        MainActivity main = startMain();
        Camera camera = camera(main);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,200,400");
        // Zoom ratios are given in hundredths, as the Camera API reports them, so these mean 1x,
        // 2x and 4x.
        camera.setParameters(parameters);

        // zoomTo(3) should take index 1 (2x) on the camera and leave 3 / 2 = 1.5 to the scale
        // filter. zoomTo(5) should take index 2 (4x) and leave 5 / 4 = 1.25.
        main.zoomTo(3);
        assertEquals(1, camera.getParameters().getZoom());
        assertEquals(1.5f, scale(main), 0.001f);
        main.zoomTo(5);
        assertEquals(2, camera.getParameters().getZoom());
        assertEquals(1.25f, scale(main), 0.001f);
    }

    private static float scale(MainActivity main) {
        Object filter = ReflectionHelpers.getField(main, "scaleFilter");
        // The first element of the filter's transform matrix holds the scale checked above.
        return ReflectionHelpers.<float[]>getField(filter, "transform3D")[0];
    }

    @Test
    public void holdingExposureStaysWithinMinusTwoToFive() {
        MainActivity main = startMain();
        // Progress 0..70 covers exposure -2..5 in tenths, so the start value of 0 is progress 20,
        // and the text shows 20 / 70 = 28.6%.
        assertEquals("28.6%", text(main, R.id.txtExpPercent));
        hold(main.findViewById(R.id.btnAmpPlus), 5000);
        assertEquals("100%", text(main, R.id.txtExpPercent));
        assertEquals(70, progress(main, R.id.ampBar));
        hold(main.findViewById(R.id.btnAmpMinus), 5000);
        assertEquals("0.0%", text(main, R.id.txtExpPercent));
        assertEquals(0, progress(main, R.id.ampBar));
    }

    @Test
    public void twentyFourExposureTapsRoundToTheNearestStep() {
        MainActivity main = startMain();
        for (int i = 0; i < 24; i++) {
            hold(main.findViewById(R.id.btnAmpPlus), 0);
        }
        // 24 taps from progress 20 give 44, one bar step per tap, and 44 / 70 = 62.9%.
        assertEquals(44, progress(main, R.id.ampBar));
        assertEquals("62.9%", text(main, R.id.txtExpPercent));
    }

    @Test
    public void blackAndWhiteAndColourSetSaturation() {
        MainActivity main = startMain();
        main.findViewById(R.id.btnBW).performClick();
        assertTrue(main.findViewById(R.id.btnBW).isSelected());
        assertFalse(main.findViewById(R.id.btnColorCamera).isSelected());
        // Black and white sets the saturation filter to 0 and colour sets it back to 1, and the
        // selected state moves between the two buttons.
        assertEquals(0f, saturation(main), 0);
        main.findViewById(R.id.btnColorCamera).performClick();
        assertTrue(main.findViewById(R.id.btnColorCamera).isSelected());
        assertEquals(1f, saturation(main), 0);
    }

    private static float saturation(MainActivity main) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(main, "saturationFilter"), "saturation");
    }

    @Test
    public void tapFocusesAndIndicatorHidesAfterASecondButDragDoesNot() {
        MainActivity main = startMain();
        View preview = ((ViewGroup) main.findViewById(R.id.layRoot)).getChildAt(0);
        View focus = main.findViewById(R.id.imgFocus);
        // This touch moves 290 px on each axis between down and up, so it counts as a drag and
        // shows no indicator; the next one moves 2 px and counts as a tap.
        touch(preview, MotionEvent.ACTION_DOWN, 10, 10);
        touch(preview, MotionEvent.ACTION_UP, 300, 300);
        assertEquals(View.GONE, focus.getVisibility());

        touch(preview, MotionEvent.ACTION_DOWN, 50, 50);
        touch(preview, MotionEvent.ACTION_UP, 52, 52);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // The shadow camera holds the autofocus callback until it is invoked, so the test
        // completes it by hand, then waits one second for the indicator to hide.
        shadowOf(camera(main)).invokeAutoFocusCallback(true, camera(main));
        idle(1000);
        assertEquals(View.GONE, focus.getVisibility());
    }

    @Test
    public void captureSavesPhotoAsFirstFileAndThumbnail() {
        MainActivity main = startMain();
        // Storage permission is granted only after start, which is enough because the test passes
        // with the check made when the button is pressed.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.btnCapture).performClick();
        // The photo is only expected after the autofocus callback has fired and idle(0) has run
        // the main looper's pending work.
        shadowOf(camera(main)).invokeAutoFocusCallback(true, camera(main));
        idle(0);

        File photo = new File(FileManager.getInstance().getPath(0));
        assertTrue(photo.exists());
        assertEquals(folder(), photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg"));
        String uri = Uri.fromFile(photo).toString();
        // The gallery thumbnail is loaded by Universal Image Loader from the new file's URI.
        // startsWith allows for the size suffix the loader adds to its cache key.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((android.widget.ImageView) main.findViewById(R.id.imgGallery)).startsWith(uri));
    }

    @Test
    public void volumeKeyWithoutStoragePermissionAsksAndExplainsDenial() {
        MainActivity main = startMain();
        // A volume key acts as a capture trigger, so without storage permission it starts a
        // request with code 100.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED; the denial must show the info panel with the
        // capture permission text.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(View.VISIBLE, main.findViewById(R.id.layInfo).getVisibility());
        assertEquals(main.getString(R.string.capture_permission), text(main, R.id.txtInfo));
    }

    @Test
    public void recordStartsWithTimerAndStopsIntoFirstVideo() {
        MainActivity main = startMain();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.btnRecord).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtDuration).getVisibility());
        // While recording, the timer shows and the gallery button is disabled. The second click
        // must hide the timer, re-enable the button and put the mp4 at position 0.
        assertFalse(main.findViewById(R.id.imgGallery).isEnabled());

        main.findViewById(R.id.btnRecord).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.txtDuration).getVisibility());
        assertTrue(main.findViewById(R.id.imgGallery).isEnabled());
        File video = new File(FileManager.getInstance().getPath(0));
        assertTrue(video.getName().endsWith(".mp4") && video.exists());
    }

    @Test
    public void compassShowsHeadingFromSensors() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(android.content.Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before startMain so that Compass.start finds them and registers.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        MainActivity main = startMain();

        // Gravity straight along +z means the device lies flat, face up.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        // Lying flat with its top to the east, the field points north: to the device's left.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-20, 0, -40}).build());
        assertEquals("90° E", text(main, R.id.txtHeading));
        // The CompassView's degrees field is read directly, within half a degree.
        assertEquals(90f, ReflectionHelpers.<Float>getField(main.findViewById(R.id.compass), "degrees"), 0.5f);

        // The field now lies along +y, the device's top, so the top points north: azimuth 0 and
        // direction index 0.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0, 20, -40}).build());
        assertEquals("0° N", text(main, R.id.txtHeading));
    }

    @Test
    public void showAdBroadcastShowsInterstitialOnlyAfterAMinuteWhenNotRecordingAndAdsOn() {
        MainActivity main = startMain();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
        // lastAdShown holds the value MainActivity set during start-up, so the minute counts from
        // launch and the first broadcast must leave it unchanged.
        long start = ReflectionHelpers.getField(main, "lastAdShown");
        broadcasts.sendBroadcastSync(new Intent(NVApplication.SHOW_AD));
        assertEquals(start, (long) ReflectionHelpers.getField(main, "lastAdShown"));

        // Moving the last showing 61 s back passes the one-minute gate, so the broadcast shows an
        // ad and sets lastAdShown to the current time.
        ReflectionHelpers.setField(main, "lastAdShown", start - 61000);
        broadcasts.sendBroadcastSync(new Intent(NVApplication.SHOW_AD));
        assertTrue((long) ReflectionHelpers.getField(main, "lastAdShown") >= start);

        ReflectionHelpers.setField(main, "lastAdShown", 0L);
        // With lastAdShown at 0 the time gate is open, so an unchanged 0 after both broadcasts
        // shows that recording, and then removed ads, each block the ad.
        ReflectionHelpers.setField(main, "mIsRecording", true);
        broadcasts.sendBroadcastSync(new Intent(NVApplication.SHOW_AD));
        ReflectionHelpers.setField(main, "mIsRecording", false);
        AppManager.getInstance().isAdsRemoved = true;
        broadcasts.sendBroadcastSync(new Intent(NVApplication.SHOW_AD));
        assertEquals(0L, (long) ReflectionHelpers.getField(main, "lastAdShown"));
    }
}
