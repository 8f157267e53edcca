/*
 * Runs a full-screen camera viewfinder whose preview passes through a GPUImage filter chain, so
 * zoom, exposure and black-and-white apply to what is shown, saved and recorded. onResume builds a
 * fresh GPUImageView, opens the camera through CameraLoader and then installs the filters. onPause
 * undoes this, stopping any recording before the camera is released. The zoom and exposure buttons
 * repeat while held, the orientation listener supplies the rotation used for saving, and capture
 * and record check permissions first, retrying once they are granted. Interstitial ads load up
 * front and show on a local broadcast, at most once per AD_INTERVAL, and never while recording or
 * when ads are removed.
 */
package com.dornenex.binocularsg;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornenex.binocularsg.utils.AppManager;
import com.dornenex.binocularsg.utils.CameraLoader;
import com.dornenex.binocularsg.utils.Compass;
import com.dornenex.binocularsg.utils.CompassView;
import com.dornenex.binocularsg.utils.FileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;


public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Upper bound that zoomTo clamps currentZoom to; the lower bound is 1.
     */
    private static final float TOTAL_ZOOM = 30f;
    /**
     * Upper bound for currentExp in exposureTo. The lower bound of -2 is written there directly,
     * and the progress mapping assumes the span of 7 between them.
     */
    private static final float TOTAL_EXP = 5f;

    View layInfo;
    TextView txtInfo;
    TextView txtDuration;
    TextView txtExpPercent;
    TextView txtZoom;
    ProgressBar ampBar, zoomBar;
    View viewAnim;

    private boolean hasFlash;

    /**
     * Lets turnOnFlash and turnOffFlash skip the camera-parameter round trip when the torch is
     * already in the wanted state.
     */
    private boolean isFlashOn;
    /**
     * True between the starting and stopping calls of record(). While set, capture skips
     * autofocus, the autofocus callback restores video mode, onPause stops the recording and
     * showInterstitial does nothing.
     */
    private boolean mIsRecording = false;
    private RelativeLayout layRoot;
    private View layZoom;
    private View layExp;

    private ImageView imgFocus;
    private ImageView btnCapture;
    private ImageView btnRecord;
    private TextView btnColorCamera;
    private TextView btnBW;
    private ImageView imgGallery;
    private ImageView imgAnim;

    private GPUImageView mGPUImageView;

    private GPUImageFilter mFilter;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageTransformFilter scaleFilter;
    private GPUImageSaturationFilter saturationFilter;
    private GPUImageMovieWriter mMovieWriter;

    /**
     * One Timer thread is created in onCreate and cancelled in onDestroy. tTask holds the single
     * running duration task, or null when none runs.
     */
    private Timer timer;
    private TimerTask tTask;

    private Compass compass;

    private OrientationEventListener myOrientationEventListener;
    /**
     * Holds 0, 90 or 270 as set by the orientation listener. It is passed as the rotation to
     * saveToPictures and startRecording.
     */
    private int screenDegree = 0;
    /**
     * Gates tap-to-focus and is set back to true on every ACTION_UP.
     */
    private boolean canFocus = true;
    /**
     * Seconds counted by timer ticks; stopTimer resets it to 0.
     */
    private long duration = 0;

    /**
     * Hides the focus indicator. autoFocus removes any pending run first, so a hide queued by an
     * earlier tap cannot hide the indicator of a newer tap.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    private View bottomBar;
    private CameraLoader cameraLoader;
    File recordFile;

    /**
     * currentZoom is the requested total zoom, 1 to 30. currentScale is the part left for the
     * scale filter after the camera's own zoom. currentExp runs from -2 to 5.
     */
    private float currentZoom = 1;
    private float currentScale = 1;
    private float currentExp = 0;

    /**
     * The height is derived from the width as 16:9 rather than read from the display. Both values
     * size the GPUImageView and the recorded video.
     */
    private int screenWidth;
    private int screenHeight;

    private InterstitialAd mInterstitialAd;
    /**
     * Minimum gap of 60 s between interstitials. lastAdShown starts at creation time, so
     * showInterstitial cannot show one earlier than a minute after onCreate.
     */
    private static final long AD_INTERVAL = 60000;
    private long lastAdShown;


    private void toggleButtonImage()
    {




    }

    /**
     * Integer arithmetic gives the height, for example width 1080 → 1920 and width 720 → 1280; any
     * remainder is truncated.
     */
    public void initScreenSize() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = screenWidth * 16 / 9;

    }

    /**
     * requestWindowFeature must run before setContentView, otherwise the title removal fails. All
     * view lookups depend on the layout set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        initScreenSize();

        lastAdShown = System.currentTimeMillis();

        // The button is hidden at once if ads were already removed. The callback passed to
        // RemoveAdsFragment repeats the same check when the fragment reports back.
        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            findViewById(R.id.btnRemoveAds).setVisibility(View.GONE);
        }
        // The fragment is added over content_frame and pushed on the back stack, so Back closes it
        // and returns to the viewfinder.
        findViewById(R.id.btnRemoveAds).setOnClickListener((view) -> getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, RemoveAdsFragment.getInstance(() -> {
                    if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
                        view.setVisibility(View.GONE);
                    }
                }))
                .addToBackStack("")
                .commit());

        // Compass drives this view and the heading text. It is started in onResume and stopped in
        // onPause.
        CompassView compassView = findViewById(R.id.compass);
        compassView.setDegrees(0);
        compassView.setBackgroundColor(Color.BLACK);
        compassView.setLineColor(Color.WHITE);
        compassView.setTextColor(Color.WHITE);
        compassView.setShowMarker(false);
        compassView.setRangeDegrees(270);
        compass = new Compass(this);
        compass.setArrowImageView(compassView);
        compass.setAzimuthTextView(findViewById(R.id.txtHeading), true);

        // The dialog's title and message are stored as hex text and turned into characters by
        // hexToString before showing. Returning true consumes the long press.
        findViewById(R.id.btnTurnOn).setOnLongClickListener(v -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

            builder.setTitle(hexToString("436f7079726967687473"));
            builder.setMessage(hexToString("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250737963686f7322"));
            builder.setPositiveButton("OK", null);
            builder.show();

            return true;
        });

        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnColorCamera = findViewById(R.id.btnColorCamera);
        btnBW = findViewById(R.id.btnBW);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);
        bottomBar = findViewById(R.id.bottomBar);
        txtExpPercent = findViewById(R.id.txtExpPercent);
        txtZoom = findViewById(R.id.txtZoom);
        zoomBar = findViewById(R.id.zoomBar);
        ampBar = findViewById(R.id.ampBar);
        layExp = findViewById(R.id.layExp);
        layZoom = findViewById(R.id.layZoom);

        btnColorCamera.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnBW.setOnClickListener(this);
        imgGallery.setOnClickListener(this);

        // All four slider buttons share one listener. touchedView tells them apart by view id.
        findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);

        findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);

        btnColorCamera.setSelected(true);

        // Created once per activity; the camera itself is opened on each onResume and released on
        // each onPause.
        cameraLoader = new CameraLoader(this);

        // Maps the device angle to a save rotation, for example 100 → 90, 200 → 0, 300 → 270 and
        // 20 → 0. Unknown orientation leaves the last value in place.
        myOrientationEventListener = new OrientationEventListener(this, 3) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                if (orientation < 45 || orientation >= 315) {
                    screenDegree = 0;
                } else {
                    if (orientation >= 45 && orientation < 135) {
                        screenDegree = 90;
                    } else if (orientation >= 135 && orientation < 225) {
                        screenDegree = 0;
                    } else if (orientation >= 225 && orientation < 315) {
                        screenDegree = 270;
                    }
                }
            }
        };

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        timer = new Timer();

        // Below API 18 the record button is disabled and dimmed, so record() cannot be reached
        // from it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnRecord.setEnabled(false);
            btnRecord.setAlpha(0.4f);
        }

        // Runs once after the first layout, when view sizes are known, and removes itself first so
        // it does not fire again. bottomBarY keeps the bar's original Y so that configVertSliders
        // offsets from that position.
        layExp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layExp.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layExp.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                if (bottomBarY == 0) {
                    bottomBarY = bottomBar.getY();
                }
                configVertSliders();
            }
        });

        // A one-shot 10-second countdown. The tick interval equals the total, so only onFinish
        // matters, and it shows the ad only if some activity is visible.
        if (!AppManager.getInstance().isAdsRemovedWithRewardedVideo() && !AppManager.getInstance().isAdsRemoved) {

            new CountDownTimer(10 * 1000, 10 * 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (NVApplication.isAnyActivityVisible() ) AdActivity.showAd(MainActivity.this);
                }
            }.start();
        }


        initAdMob();

        // Registered here and unregistered in onDestroy. Each SHOW_AD broadcast calls
        // showInterstitial.
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread. The Timer cannot schedule any further tasks after this.
        timer.cancel();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        }catch (Exception e){e.printStackTrace();}
    }

    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

    /**
     * Shared by all four slider buttons. step is the increment per repeat and grows by 0.1 each
     * 100 ms while a button is held.
     */
    boolean isPressed = false;
    float step = 0.1f;
    // touch effect
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        // The first repeat runs immediately on DOWN, through touchedView.
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            // Only DOWN, UP and CANCEL change isPressed. Returning true consumes DOWN, so this
            // view also receives the matching UP or CANCEL that stops the repeat loop.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN :
                    isPressed = true;
                    touchedView(view);
                    break;
                case MotionEvent.ACTION_UP :
                case MotionEvent.ACTION_CANCEL :
                    isPressed = false;
                    break;
            }
            return true;
        }
    };

    /**
     * Applies one step, then posts itself again after 100 ms with a larger step until isPressed
     * turns false. Holding zoom-plus from 1.0 gives 1.1, 1.3, 1.6, 2.0, and so on. The tick after
     * release resets step to 0.1 and ends the loop.
     */
    private void touchedView(final View view){
        if (!isPressed){
            step = 0.1f;
            return;
        }
        switch (view.getId()){
            case R.id.btnAmpMinus :
                exposureTo(currentExp - step);
                break;
            case R.id.btnAmpPlus :
                exposureTo(currentExp + step);
                break;
            case R.id.btnZoomMinus :
                zoomTo(currentZoom - step);
                break;
            case R.id.btnZoomPlus:
                zoomTo(currentZoom + step);
                break;
        }
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                step += 0.1;
                touchedView(view);
            }
        };
        handler.postDelayed(r, 100);
    }


    private float bottomBarY = 0;

    /**
     * On tablets the bar is only centred. On phones it is scaled so the decoded background bitmap,
     * at device density, spans the screen width. For example, a 720x200 bitmap on a 1080-wide
     * screen gives scale 1.5 and X = 180. Scaling is about the view's pivot, so Y moves down by
     * |300 − 200| / 2 = 50. The duration text and both slider panels are then placed just above
     * the bar with the same offset.
     */
    private void configVertSliders() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            bottomBar.setX((screenWidth - bottomBar.getWidth()) / 2);
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bottom);

            if (screenWidth != bitmap.getWidth()) {
                float scale = (float) screenWidth / bitmap.getWidth();
                bottomBar.setScaleX(scale);
                bottomBar.setScaleY(scale);
                bottomBar.setX((screenWidth - bitmap.getWidth()) / 2);
                bottomBar.setY(bottomBarY + Math.abs(bitmap.getHeight() * scale - bitmap.getHeight()) / 2);
                txtDuration.setY(bottomBar.getY() - txtDuration.getHeight() + Math.abs(bitmap.getHeight() * scale - bitmap.getHeight()) / 2);

                layZoom.setY(bottomBar.getY() - layZoom.getHeight() + Math.abs(bitmap.getHeight() * scale - bitmap.getHeight()) / 2);
                layExp.setY(bottomBar.getY() - layExp.getHeight() + Math.abs(bitmap.getHeight() * scale - bitmap.getHeight()) / 2);
            } else {
                bottomBar.setX(0);
            }
        }
    }

    /**
     * A new view is made on every resume because onPause removes the old one. It is inserted at
     * index 0 so other children draw over it, below the compass and sized screenWidth by
     * screenHeight.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        params.addRule(RelativeLayout.BELOW, R.id.compass);
        layRoot.addView(mGPUImageView, 0, params);
        cameraLoader.setGpuImageView(mGPUImageView);
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            private float startX, startY;

            private int CLICK_ACTION_THRESHOLD = 200;

            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                // Returning false leaves the touch unconsumed while no camera is open.
                if (cameraLoader.getCamera() == null) {
                    return false;
                }
                // when user first touches the screen we get x and y coordinate
                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                        }
                    }
                }
                // Reset on every UP, whatever the pointer count.
                if (event.getAction() == MotionEvent.ACTION_UP) canFocus = true;
                return true;
            }

            // A tap counts as a click if it moves at most 200 px on each axis. A 150 px drag still
            // focuses; a 250 px drag does not.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD);
            }
        });
    }

    /**
     * Centres the indicator on the tap, switches the camera to FOCUS_MODE_AUTO and runs one
     * autofocus. The callback restores photo or video mode through CameraLoader, shows a success
     * or failure icon, and hides it after 1 s. Any camera exception shows the failure icon and
     * hides it the same way.
     */
    void autoFocus(MotionEvent event) {
        if (cameraLoader.getCamera() != null) {
            focusHandler.removeCallbacks(focusRunnable);
            imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
            imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);
            imgFocus.setImageResource(R.drawable.focus);
            imgFocus.setVisibility(View.VISIBLE);

            try {
                Camera camera = cameraLoader.getCamera();
                camera.cancelAutoFocus();
                Camera.Parameters parameters = camera.getParameters();
                if (!parameters.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                camera.cancelAutoFocus();
                camera.setParameters(parameters);
                camera.startPreview();
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera cam) {
                        if (mIsRecording) {
                            cameraLoader.changeToVideo();
                        } else {
                            cameraLoader.changeToPhoto();
                        }
                        imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                        focusHandler.postDelayed(focusRunnable, 1000);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                imgFocus.setImageResource(R.drawable.focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            }
        }
    }

    /**
     * Reads the input two hex digits at a time, each pair becoming one char. With an odd length
     * the last digit is ignored, because the loop stops at length − 1. A non-hex pair throws
     * NumberFormatException from parseInt.
     */
    public String hexToString(String s) {
        StringBuilder text = new StringBuilder();
        String token;
        int charCode;
        for (int i = 0; i < s.length() - 1; i += 2) {
            // Token -> one group of 2 letters/numbers
            token = s.substring(i, i + 2);
            // Get int value of that hex token (e.g. 4c becomes 76)
            charCode = Integer.parseInt(token, 16);
            // Add number to established text
            text.append((char) charCode);
        }

        return text.toString();
    }

    /**
     * The chain order is scale, exposure, saturation, and the movie writer last, so recorded
     * frames carry all effects. Saturation starts from the BW selection so the mode survives pause
     * and resume. The new filter instances are then given the current zoom and exposure again.
     */
    private void setFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0));
        filters.add(saturationFilter = new GPUImageSaturationFilter(btnBW.isSelected() ? 0 : 1));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        mFilter = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(mFilter);

        zoomTo(currentZoom);
        exposureTo(currentExp);
    }

    /**
     * Order matters: an active recording is stopped through record() and the timer reset before
     * the camera is released. The view is then removed so the next onResume can add a fresh one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
        turnOffFlash();

        if (mIsRecording) {
            record();
        }

        stopTimer();

        cameraLoader.releaseCamera();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
        }
        layRoot.removeView(mGPUImageView);
        myOrientationEventListener.disable();
    }

    /**
     * Without camera permission, control passes to PermissionsActivity and this activity finishes.
     * If opening the camera throws, the method returns before setFilter, so no filters or
     * orientation updates are set up on this resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        compass.start();

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }


        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        setFilter();

        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        // display last image in gallery
        displayImage(false);
        FileManager.getInstance().initPhotosPaths();

    }

    // display last image in gallery and show rate dialog
    private void displayImage(boolean showDialog) {

        // With showDialog false, only the thumbnail is refreshed. With true, the rate check also
        // runs, and viewAnim fades in over 200 ms and then snaps back to alpha 0 as a shutter
        // flash.
        String lastUri = FileManager.getInstance().getNewPhotoUri();
        if (lastUri != null) {
            ImageLoader.getInstance().displayImage(lastUri, imgGallery);
        }
        if (!showDialog) return;

        // animate and show rate dialog
        AppRater.checkAndShowRateDialog(this);

        viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                viewAnim.setAlpha(0);
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).start();
    }

    // buttons listener
    @Override
    public void onClick(View v) {
        // The colour and BW buttons toggle each other and set saturation 1 or 0 on the live
        // filter. Capture and record first put CameraLoader in photo or video mode. The gallery
        // opens GalleryActivity and, if any files exist, also opens PhotoViewActivity at position
        // 0 on top of it.
        switch (v.getId()) {
            case R.id.btnColorCamera:
                btnColorCamera.setSelected(true);
                btnBW.setSelected(false);
                saturationFilter.setSaturation(1);
                break;
            case R.id.btnBW:
                btnColorCamera.setSelected(false);
                btnBW.setSelected(true);
                saturationFilter.setSaturation(0);
                break;
            case R.id.btnCapture:
                cameraLoader.changeToPhoto();
                capture();
                break;
            case R.id.btnRecord:
                cameraLoader.changeToVideo();
                record();
                break;
            case R.id.imgGallery:
                startActivity(new Intent(this, GalleryActivity.class));
                if (FileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(this, PhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Puts the camera in torch mode. It does nothing if the torch is already on or no camera is
     * open. If setting the parameters throws, isFlashOn stays false.
     */
    private void turnOnFlash() {
        try {
            if (isFlashOn) return;
            if (cameraLoader.getCamera() == null) {
                return;
            }
            Camera.Parameters params = cameraLoader.getCamera().getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cameraLoader.getCamera().setParameters(params);
            isFlashOn = true;
            toggleButtonImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onPause before the camera is released, so the torch turns off while the camera
     * handle is still valid.
     */
    private void turnOffFlash() {
        if (!isFlashOn) {
            return;
        }

        if (cameraLoader.getCamera() == null) {
            return;
        }
        Camera.Parameters params = cameraLoader.getCamera().getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        cameraLoader.getCamera().setParameters(params);
        isFlashOn = false;
        toggleButtonImage();
    }

    /**
     * The task runs on the Timer thread and hands each tick to the UI thread, where duration is
     * incremented, the text updated and the recording icon blinked. A tick of a task that is no
     * longer current is dropped. The first tick is after one second. A previous task is cancelled
     * so only one counter runs.
     */
    void startTimer() {
        txtDuration.setVisibility(View.VISIBLE);

        if (tTask != null) tTask.cancel();
        tTask = new TimerTask() {
            @Override
            public void run() {
                final TimerTask task = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tTask != task) return;
                        duration++;
                        // For example, duration 3725 gives hour 1, min 2, sec 5 and shows
                        // "01:02:05".
                        long hour = duration / 3600;
                        long min = (duration - hour * 3600) / 60;
                        long sec = duration - hour * 3600 - min * 60;

                        String minStr = min < 10 ? String.format(Locale.US, "0%d", min) : String.valueOf(min);
                        String secStr = sec < 10 ? String.format(Locale.US, "0%d", sec) : String.valueOf(sec);

                        txtDuration.setText("0" + hour + ":" + minStr + ":" + secStr);

                        // Toggling on each tick makes the recording icon blink once per second.
                        if (imgAnim.getVisibility() != View.VISIBLE) {
                            imgAnim.setVisibility(View.VISIBLE);
                        } else {
                            imgAnim.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        timer.schedule(tTask, 1000, 1000);
    }

    void stopTimer() {
        if (tTask == null) {
            return;
        }
        // Clearing tTask as well as cancelling it makes any tick already posted to the UI thread
        // fail the tTask != task check. Calling this with no task does nothing.
        duration = 0;
        txtDuration.setText("00:00:00");
        imgAnim.setVisibility(View.GONE);
        tTask.cancel();
        tTask = null;
    }

    // volume buttons listener
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both volume keys take a picture on ACTION_DOWN. Returning true for every action stops
        // the system volume from changing. Key auto-repeat also arrives as ACTION_DOWN, so holding
        // a key captures repeatedly.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    capture();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    capture();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    // capturing image
    private void capture() {
        // If permission is missing, a request is made and onRequestPermissionsResult retries the
        // capture after a grant.
        if (!checkPermissionsForCapture()) {
            return;
        }
        // During recording the frame is saved at once, without running autofocus.
        if (mIsRecording) {
            takePicture();
            return;
        }

        try {
            // Continuous-picture mode is already focusing, so the picture is taken directly.
            // Otherwise one autofocus runs first. Any exception, for example with no open camera,
            // falls back to taking the picture directly.
            if (cameraLoader.getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                cameraLoader.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {
                        takePicture();
                    }
                });
            }
        } catch (Exception e) {
            takePicture();
        }
    }

    // recording video
    private void record() {
        // Each call toggles recording. Stopping finishes the writer, registers the file, refreshes
        // the thumbnail with the flash and rate check, and again after 1 s without them. It also
        // re-enables the gallery and hides the counter. Starting creates a timestamped .mp4 and
        // records at screenWidth x screenHeight with the current screenDegree.
        if (!checkPermissionsForRecord()) {
            return;
        }

        if (mIsRecording) {
            mIsRecording = false;
            mMovieWriter.stopRecording();
            FileManager.getInstance().addVideo(recordFile);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayImage(false);
                }
            }, 1000);
            displayImage(true);
            stopTimer();
            imgGallery.setEnabled(true);
            txtDuration.setVisibility(View.GONE);
            addVideoToGallery(recordFile); // add video file to Gallery app
        } else {
            mIsRecording = true;
            recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            // A null file, for example when the folder cannot be created, reverts the flag, so
            // mIsRecording stays false.
            if (recordFile != null) {
                mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);
                imgGallery.setEnabled(false);

                startTimer();
            } else {
                mIsRecording = false;
                Toast.makeText(this, "Can't crate file for record.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inserts a MediaStore video row pointing at the file. Only if that insert throws is the media
     * scanner asked to index the file instead.
     */
    private void addVideoToGallery(File file) {
        boolean added;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
            values.put("_data", file.getAbsolutePath());
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            added = true;
        } catch (Exception ignored) {
            added = false;
        }
        if (!added) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the filtered frame under folder_name in Pictures, named by a second-resolution
     * timestamp and rotated by screenDegree. The callback registers the photo with FileManager,
     * refreshes the thumbnail with the flash, then inserts a MediaStore image row; insert failures
     * are only logged.
     */
    private void takePicture() {
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String fileName = ts + ".jpg";
        mGPUImageView.saveToPictures(getString(R.string.folder_name), fileName, screenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(File file) {
                FileManager.getInstance().addPhoto(file);
                // display last image in gallery and show rate dialog
                displayImage(true);

                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                    values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                    values.put("_data", file.getAbsolutePath());
                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile(int type) {

        // Files go in a folder_name subfolder of the public Pictures directory, named by a
        // yyyyMMdd_HHmmss timestamp.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));


        // Returns null if the folder is missing and cannot be created; record() handles that case.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        // Any type other than the two constants returns null.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    // change exposure
    public void exposureTo(float exp) {
        currentExp = exp;

        // For example, 6 clamps to 5 and −3 clamps to −2.
        if (currentExp > TOTAL_EXP) {
            currentExp = TOTAL_EXP;
        } else if (currentExp < -2f) {
            currentExp = -2f;
        }

        // Before setFilter has run there is no filter yet. The clamped value is kept, and
        // setFilter applies it later.
        if (exposureFilter == null){
            return;
        }

        exposureFilter.setExposure(currentExp);

        // Exposure -2..5 maps to progress 0..70 and percent = progress / 70. For example exposure
        // 0 gives progress 20 and "28.6%", and 5 gives 70 and "100%". Rounded to the nearest step,
        // so a float sum just under a step keeps its point.
        int progress = Math.round((currentExp + 2f)*10);
        ampBar.setProgress(progress);
        float percent = progress*100f/70f;
        if (percent == 100f){
            txtExpPercent.setText("100%");
        }else {
            txtExpPercent.setText(String.format(Locale.US, "%.1f%%", percent));
        }
    }

    // change zoom
    public void zoomTo(float zoom) {
        // For example, 40 clamps to 30 and 0.5 clamps to 1.
        currentZoom = zoom;

        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }

        // Starts with the whole zoom given to the filter. If zoom is unsupported or the camera
        // call throws, the filter alone does all of it.
        currentScale = currentZoom;

        updateZoom();
    }

    // uses camera zoom where possible, the remaining factor is applied by the scale filter
    private void updateZoom() {
        try {
            Camera.Parameters parameters = cameraLoader.getCamera().getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> ratios = parameters.getZoomRatios();
                // A missing or empty ratio list becomes a single 1x entry, so index 0 is valid and
                // the filter does all the zoom.
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<>();
                    ratios.add(100);
                }
                int currentZoomIndex = getCurrentZoomIndex(ratios);
                if (parameters.getZoom() != currentZoomIndex) {
                    parameters.setZoom(currentZoomIndex);
                    cameraLoader.getCamera().setParameters(parameters);
                }
                // Ratios are in hundredths. With ratios 100, 150, 200 and zoom 1.8, index 1 is
                // chosen, the camera gives 1.5x and the filter scales by 1.8 / 1.5 = 1.2.
                float lastRatio = ratios.get(currentZoomIndex) / 100f;
                currentScale = currentZoom / lastRatio;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (scaleFilter != null) {
            float[] scaleMatrix = new float[16];
            android.opengl.Matrix.setIdentityM(scaleMatrix, 0);
            android.opengl.Matrix.scaleM(scaleMatrix, 0, currentScale, currentScale, currentScale);
            scaleFilter.setTransform3D(scaleMatrix);
        }

        txtZoom.setText(String.format(Locale.US, "%.1fx", currentZoom));
        // Progress is tenths above 1x, for example 2.5x → 15 and 30x → 290.
        zoomBar.setProgress((int) ((currentZoom - 1) * 10));
    }

    /**
     * Returns the first i whose pair of ratios brackets currentZoom. On a shared boundary the
     * lower index wins, so zoom 1.5 with 100, 150, 200 gives index 0, camera 1x and filter 1.5.
     * Zoom beyond the last ratio returns the last index, for example 4x camera and 2.5 filter for
     * 10x.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {
        for (int i = 0; i < ratios.size() - 1; i++) {
            double fac1 = ratios.get(i) / 100.0;
            double fac2 = ratios.get(i + 1) / 100.0;

            if (fac1 <= currentZoom && currentZoom <= fac2) {
                return i;
            }
        }
        return ratios.size() - 1;
    }

    /**
     * Reloads after each close so an ad is ready for the next show. After a load failure it
     * retries in 10 s.
     */
    private void initAdMob() {

        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                }, 10000);
            }
        });

        loadAds();

    }

    /**
     * Skipped when ads are removed, while recording, or when no activity is visible. Shown only if
     * loaded and more than AD_INTERVAL has passed since the last show. Otherwise a load is started
     * for next time.
     */
    private void showInterstitial() {

        // Without a loaded ad, or inside the interval, this only starts a load. Being called while
        // recording or with no visible activity does nothing at all.
        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) return;

        if(mIsRecording) return;

        if (NVApplication.isAnyActivityVisible()) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded() && System.currentTimeMillis() - lastAdShown > AD_INTERVAL) {
                lastAdShown = System.currentTimeMillis();
                mInterstitialAd.show();
            } else {
                loadAds();
            }
        }
    }

    private void loadAds() {
        if (mInterstitialAd == null) return;
        // Requests only when neither a load is running nor an ad is waiting, so repeated calls do
        // not stack requests.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Request code 100 links to onRequestPermissionsResult, which repeats the capture after a
     * grant. It returns false until storage write permission is granted.
     */
    private boolean checkPermissionsForCapture() {
        boolean isPermissionsGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!isPermissionsGranted) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Request code 200 needs both storage write and audio permission. onRequestPermissionsResult
     * repeats record() after a grant.
     */
    private boolean checkPermissionsForRecord() {
        boolean isPermissionsGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!isPermissionsGranted) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A cancelled request delivers empty arrays and counts as denied.
        boolean isPermissionsGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isPermissionsGranted = false;
                break;
            }
        }

        // After a grant, the action retries after 1 s, and only if the GPUImageView exists. After
        // a denial, layInfo shows an explanation, and btnTurnOn_Click leads to settings.
        switch (requestCode) {
            case 100:
                if (isPermissionsGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (isPermissionsGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                record();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the info panel and opens this app's system details page, where the denied permissions
     * can be granted.
     */
    public void btnTurnOn_Click(View view) {

        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);

    }

    /**
     * Back closes the permission info panel first and only leaves the activity when it is already
     * hidden.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }
}
