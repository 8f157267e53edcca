/*
 * Wraps the legacy Camera API for one GPUImageView. openCamera releases any camera it holds, picks
 * a back-facing camera, sets continuous picture focus, and hands the camera to the view with a
 * rotation that corrects for the display orientation. setGpuImageView must be called before
 * openCamera. changeToPhoto and changeToVideo switch the focus mode only when the device lists
 * that mode, and do nothing while no camera is open.
 */
package com.dornenex.binocularsg.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Opens the back camera for the preview view and keeps its focus mode in step with photo or video.
 */
public class CameraLoader {

    private final Activity activity;
    private GPUImageView gpuImageView;
    private Camera camera;

    public CameraLoader(Activity activity) {
        this.activity = activity;
    }

    public void setGpuImageView(GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Throws when no back camera can be opened.
     */
    public void openCamera() {
        releaseCamera();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The scan runs from the highest id down and stops at the highest-numbered back camera. If
        // none is found, id ends at -1 and the no-argument Camera.open() is used.
        int id = Camera.getNumberOfCameras() - 1;
        for (; id >= 0; id--) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
        }
        // Camera.open() returns null when the device has no back-facing camera, which the check
        // below turns into an exception.
        camera = id < 0 ? Camera.open() : Camera.open(id);
        if (camera == null) {
            throw new RuntimeException("No back camera");
        }
        changeToPhoto();
        // Adding 360 keeps the value non-negative before the modulo. A sensor mounted at 90 with
        // the display at 0 gives 90, and at display rotation 270 gives (90 - 270 + 360) % 360 =
        // 180.
        gpuImageView.setUpCamera(camera, (info.orientation - getDisplayDegrees() + 360) % 360);
    }

    public void changeToPhoto() {
        setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public void changeToVideo() {
        setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    public void releaseCamera() {
        if (camera == null) return;
        // The preview is stopped before release, and the field is cleared so that setFocusMode and
        // a repeated releaseCamera become no-ops.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void setFocusMode(String mode) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        // getSupportedFocusModes may return null. An unsupported mode leaves the current focus
        // mode unchanged.
        if (modes != null && modes.contains(mode)) {
            parameters.setFocusMode(mode);
            camera.setParameters(parameters);
        }
    }

    private int getDisplayDegrees() {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
