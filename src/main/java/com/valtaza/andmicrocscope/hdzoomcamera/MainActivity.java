/*
 * Runs the app's main camera screen. It shows a live preview through a GPU filter chain of scale,
 * exposure, optional desaturation and a movie writer. It also handles zoom, exposure,
 * tap-to-focus, photo capture, video recording, the gallery thumbnail and interstitial ads.
 * onResume builds a fresh preview view, opens the camera and rebuilds the chain; onPause stops any
 * recording and tears all of that down again. currentZoom and currentExp outlive each rebuild and
 * are reapplied to the new filter objects. mIsRecording decides which paths capture and focus
 * take. The filter fields must be set by setFilter or setBWFilter before zoomTo or exposureTo run.
 */
package com.valtaza.andmicrocscope.hdzoomcamera;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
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
import com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils.CameraLoader;
import com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils.Compass;
import com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.redinput.compassview.CompassView;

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

/**
 * Acts as the click listener for the mode, capture, record and gallery buttons; the four zoom and
 * exposure buttons use touchListener instead.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Upper bound that zoomTo applies to currentZoom, with 1 as the lower bound, so the zoom bar
     * runs from progress 0 at 1x to 290 at 30x.
     */
    private static final float TOTAL_ZOOM                           = 30f;
    /**
     * Upper bound that exposureTo applies to currentExp; the lower bound is -2 there, so the
     * usable range spans seven units.
     */
    private static final float TOTAL_EXP                            = 5f;
    private static final long AdInterval = 1000 * 90;
    /**
     * Type codes read by getOutputMediaFile; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private View viewAnim;
    private TextView txtZoom;
    private ProgressBar ampBar, zoomBar;
    private View bottomBar;
    private float bottomBarY = 0;
    private ImageView imgAnim ;
    private ImageView imgFocus;
    private RelativeLayout layRoot;
    private TextView txtExpPercent;
    private TextView btnColorCamera, btnBW;
    private ImageView btnCapture, imgGallery, btnRecord;
    private boolean canFocus = true;
    /**
     * currentZoom is the total requested magnification, and currentScale is the part that
     * scaleFilter applies digitally on top of hardware zoom. currentExp is the value given to the
     * exposure filter. All three survive filter rebuilds.
     */
    private float currentExp = 0, currentScale = 1f, currentZoom = 1;
    private long duration = 0;
    private Handler focusHandler = new Handler();
    /**
     * Hides the focus ring; autoFocus posts this one second after a focus result and removes any
     * pending copy before showing a new ring.
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };
    private boolean hasFlash, isFlashOn;
    /**
     * These three are replaced on every setFilter or setBWFilter call, so zoomTo, exposureTo and
     * record always act on the chain currently shown.
     */
    private GPUImageMovieWriter mMovieWriter;
    private GPUImageView mGPUImageView;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageTransformFilter scaleFilter;
    private GPUImageFilter mFilter;
    private int screenWidth, screenHeight;
    private OrientationEventListener myOrientationEventListener;
    private int screenDegree = 0;
    private CameraLoader cameraLoader;
    private TimerTask tTask;

    private Timer timer;
    private TextView txtDuration, txtInfo;
    private View layExp, layZoom, layInfo;
    private Compass compass;

    /**
     * Reads the display size in pixels; the width drives bottom bar scaling, and both values set
     * the recorded video size.
     */
    public void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
    InterstitialAd mInterstitialAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        initScreenSize();
        //Initialize the GPUImageView Object
        mGPUImageView = new GPUImageView(this);
        lastAdShown = System.currentTimeMillis();


        CompassView myCompassView = findViewById(R.id.compass);

        // Set the degrees you want to show on compass (need to be in 0 to 360 range)
        myCompassView.setDegrees(0);

        // Set the background color of compass view
        myCompassView.setBackgroundColor(Color.BLACK);

        // Set the color of circle and lines
        myCompassView.setLineColor(Color.WHITE);

        // Set the color of text
        myCompassView.setTextColor(Color.WHITE);

        // Set the flag to show the directions marker
        myCompassView.setShowMarker(false);

        // Set the degrees you want the compass to render after and before them, set with values for animation purpose
        myCompassView.setRangeDegrees(270);

        // The compass updates the heading text view; it is started in onResume and stopped in
        // onPause.
        compass = new Compass(this);
        compass.setAzimuthTextView(findViewById(R.id.txtHeading), true);

        layInfo  = findViewById(R.id.layInfo);
        txtInfo  = findViewById(R.id.txtInfo);


        txtDuration  = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot  = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnColorCamera   = findViewById(R.id.btnColorCamera);
        btnBW = findViewById(R.id.btnBW);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim  = findViewById(R.id.imgAnim);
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

        // All four hold buttons share touchListener, so holding any of them repeats and speeds up
        // its change.
        findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);

        // Loads the first interstitial here; the listener loads a new one each time one closes, so
        // displayInterstitial usually finds one ready.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(this.getResources().getString(R.string.intertitial));
        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // load the next interstitial.
                requestNewInterstitial();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });

        btnColorCamera.setSelected(true);
        // cameraLoader owns the camera; initGpuImageView later gives it the view to render into.
        cameraLoader = new CameraLoader(this);
        myOrientationEventListener
                = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                // Buckets the sensor angle into screenDegree. For example, 100 falls in 45 to 134
                // and gives 90, and 250 gives 270. Angles from 315 to 44 and from 135 to 224 both
                // give 0.
                if ((orientation >= 315 || orientation < 45)) {
                    screenDegree = 0;
                } else if (orientation >= 45 && orientation < 135) {
                    screenDegree = 90;
                } else if (orientation >= 135 && orientation < 225) {
                    screenDegree = 0;
                } else if (orientation >= 225 && orientation < 315) {
                    screenDegree = 270;
                }
            }
        };
        // hasFlash records whether the device reports a camera flash.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        timer = new Timer();
        // Below API 18 (Jelly Bean MR2) the record button is disabled and dimmed, and a disabled
        // view does not deliver clicks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnRecord.setEnabled(false);
            btnRecord.setAlpha(0.4f);
        }

        // View positions and sizes only exist after the first layout pass, so slider placement
        // waits for it. The listener removes itself so it runs once, using the older method name
        // below API 16.
        layExp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layExp.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layExp.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The bar's unscaled Y is captured only once, so configVertSliders always offsets
                // from the original position rather than stacking shifts.
                if (bottomBarY == 0) {
                    bottomBarY = bottomBar.getY();
                }
                configVertSliders();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer also ends any scheduled duration task.
        timer.cancel();
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        }catch (Exception ee){
            ee.printStackTrace();
        }
    }
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    private long lastAdShown;
    /**
     * isPressed and step are shared by all four hold buttons; step is the increment used by the
     * next repeat.
     */
    boolean isPressed = false;
    float step = 0.1f;
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only DOWN and UP are handled. Returning true consumes the gesture, so the matching
            // UP reaches this listener and clears isPressed.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    isPressed =true;
                    touchedView(v);
                    break;
                case MotionEvent.ACTION_UP:
                    isPressed =false;
            }
            return true;
        }
    };

    /**
     * While isPressed holds, this applies one step to zoom or exposure and then calls itself again
     * every 100 ms with step larger by 0.1. Holding zoom plus from 1x gives 1.1, 1.3, 1.6 and 2.0
     * over four calls. After release, the pending call finds isPressed false and resets step to
     * 0.1.
     */
    private void touchedView(final View view) {
        if(isPressed){
            switch (view.getId()) {
                case R.id.btnZoomPlus:
                    zoomTo(currentZoom + step);
                    break;
                case R.id.btnZoomMinus:
                    zoomTo(currentZoom - step);
                    break;
                case R.id.btnAmpMinus:
                    exposureTo(currentExp - step);
                    break;
                case R.id.btnAmpPlus:
                    exposureTo(currentExp + step);
                    break;
            }
            // The handler is created on the main thread inside the touch callback, so each repeat
            // runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    step +=0.1;
                    touchedView(view);
                }
            }, 100);
        }else{
            step = 0.1f;
        }
    }

    /**
     * On tablets this only centres the bar. On phones it scales the bar to fill the screen width
     * from the background drawable's size. With a 1080 px screen and a 720 px image the scale is
     * 1.5 and X becomes 180, so a 720 px bar scaled about its centre spans 0 to 1080.
     */
    private void configVertSliders() {
        if(getResources().getBoolean(R.bool.isTablet)){
            bottomBar.setX((screenWidth - bottomBar.getWidth()) / 2);
        }else{
            // The decoded bitmap is used only to read the drawable's pixel width and height.
            Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bottom);
            if (screenWidth != img.getWidth()) {
                float bottomBarScale = (float) screenWidth / img.getWidth();
                bottomBar.setScaleX(bottomBarScale);
                bottomBar.setScaleY(bottomBarScale);
                bottomBar.setX((screenWidth - img.getWidth()) / 2);
                // Scaling about the centre grows the bar by (h * scale - h) / 2 above and below.
                // Adding that half to the original Y keeps the visible top at bottomBarY when
                // scale is above 1. Math.abs keeps the offset positive when the bar shrinks.
                bottomBar.setY(bottomBarY +
                        Math.abs(((img.getHeight() * bottomBarScale) - img.getHeight()) / 2));
                // The duration text and both slider panels sit above the bar's new Y, each lifted
                // by its own height and moved down by the same offset.
                txtDuration.setY(bottomBar.getY() - txtDuration.getHeight() +
                        Math.abs(((img.getHeight() * bottomBarScale) - img.getHeight()) / 2));
                layZoom.setY(bottomBar.getY() - layZoom.getHeight() +
                        Math.abs(((img.getHeight() * bottomBarScale) - img.getHeight()) / 2));
                layExp.setY(bottomBar.getY() - layExp.getHeight() +
                        Math.abs(((img.getHeight() * bottomBarScale) - img.getHeight()) / 2));
            } else {
                bottomBar.setX(0);
            }
        }
    }

    /**
     * Builds a new GPUImageView on every resume, since onPause removes the old one. It is inserted
     * at index 0 so it sits beneath every other child of layRoot.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        cameraLoader.setGpuImageView(mGPUImageView);

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {

            private float startX, startY;
            private int CLICK_ACTION_THRESHHOLD = 200;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // With no open camera the touch is left unconsumed.
                if (cameraLoader.getCamera() == null) {
                    return false;
                }

                // Only single-finger touches focus: DOWN stores the start point, and an UP that
                // moved no more than the threshold triggers autoFocus.
                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            if(isAClick(startX, event.getX(), startY, event.getY())){
                                autoFocus(event);
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    canFocus = true;
                }

                return true;

            }

            // A press counts as a click when neither axis moved more than 200 px: 150 px across is
            // a click, while 250 px is not.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Centres the focus ring on the touch point, forces FOCUS_MODE_AUTO, restarts the preview and
     * runs one auto-focus pass. The ring then shows success or failure and hides one second later.
     */
    void autoFocus(MotionEvent event){
        if(cameraLoader.getCamera() == null){
            return;
        }

        // Removing the pending hide stops an earlier tap from hiding this new ring too soon.
        focusHandler.removeCallbacks(focusRunnable);

        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);
        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);

        try {
            Camera camera = cameraLoader.getCamera();
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.getFocusMode().contentEquals(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            camera.startPreview();

            camera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // After focusing, the loader is switched back by mIsRecording: changeToVideo
                    // while recording, otherwise changeToPhoto.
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

    /**
     * Rebuilds the colour chain of scale, exposure, then the movie writer. A GPUImageFilterGroup
     * runs its list in order, so the writer receives frames after zoom and exposure. With true,
     * the stored zoom and exposure are reapplied to the new filter objects; with false they reset
     * to 1x and 0.
     */
    private void setFilter(boolean shouldUpdateZoomAndExp) {
        List<GPUImageFilter> filters = new LinkedList<>();

        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        exposureFilter = new GPUImageExposureFilter(0);
        filters.add(exposureFilter);

        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);
        if(shouldUpdateZoomAndExp){
            zoomTo(currentZoom);
            exposureTo(currentExp);
        }else{
            zoomTo(1f);
            exposureTo(0f);
        }
    }


    /**
     * Builds the same chain as setFilter but adds a saturation filter at 0 before the writer, so
     * both preview and recording are greyscale.
     */
    private void setBWFilter(boolean shouldUpdateZoomAndExp) {
        List<GPUImageFilter> filters = new LinkedList<>();

        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        exposureFilter = new GPUImageExposureFilter(0);
        filters.add(exposureFilter);

        GPUImageSaturationFilter flt = new GPUImageSaturationFilter(0);
        filters.add(flt);

        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);

        if(shouldUpdateZoomAndExp){
            zoomTo(currentZoom);
            exposureTo(currentExp);
        }else{
            zoomTo(1f);
            exposureTo(0f);
        }
    }


    @Override
    protected void onPause() {
        // The order matters: recording is stopped through record() while the camera and writer
        // still exist, and only then are the timer, camera and view released.
        super.onPause();
        compass.stop();
        turnOffFlash();
        if(mIsRecording){
            record();
        }
        stopTimer();
        cameraLoader.releaseCamera();
        mGPUImageView.onPause();
        // The view is removed so that onResume can insert a new one at index 0.
        layRoot.removeView(mGPUImageView);
        myOrientationEventListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview view is added before the permission check; without CAMERA, the permission
        // screen starts and this activity finishes.
        initGpuImageView();
        compass.start();

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
            startActivity(new Intent(this, Waxes_Permissions_Activity.class));
            finish();
            return;
        }

        try{
            cameraLoader.openCamera();
            // The selected mode button decides which chain is rebuilt, and true keeps the zoom and
            // exposure from before the pause.
            if(btnBW.isSelected()){
                setBWFilter(true);
            }else{
                setFilter(true);
            }
            if (myOrientationEventListener.canDetectOrientation()) {
                myOrientationEventListener.enable();
            }

            displayImage(false);
            FileManager.getInstance().initPhotosPaths();
        }catch (Exception e){
            // A failure while opening the camera or building the chain skips the rest of the try
            // block and shows this toast.
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the newest item FileManager reports in the gallery thumbnail. With shouldAnim,
     * viewAnim fades to full opacity over 200 ms and is set back to transparent when the fade
     * ends, giving a brief flash.
     */
    private void displayImage(final boolean shouldAnim){
        String uri = FileManager.getInstance().getNewPhotoUri();
        if(uri != null) {
            ImageLoader.getInstance().displayImage(uri, imgGallery);
        }

        if (!shouldAnim) {
            return;
        }

        viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnColorCamera:
                btnColorCamera.setSelected(true);
                btnBW.setSelected(false);
                setFilter(true);
                break;
            case R.id.btnCapture:
                // The loader switches to photo mode before capture, and an interstitial is tried
                // 500 ms later.
                cameraLoader.changeToPhoto();
                capture();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        displayInterstitial();
                    }
                }, 500);

                break;
            case R.id.btnBW:
                // The mode buttons swap their selected state and rebuild the chain while keeping
                // the current zoom and exposure.
                btnColorCamera.setSelected(false);
                btnBW.setSelected(true);
                setBWFilter(true);

                break;
            case R.id.btnRecord:
                // The loader switches to video mode, then record() starts or stops depending on
                // mIsRecording.
                cameraLoader.changeToVideo();
                record();
                break;
            case R.id.imgGallery:
                startActivity(new Intent(this, GalleryActivity.class));
                displayInterstitial();
                break;


        default:
                break;
        }
    }

    /**
     * Puts the flash into torch mode through the camera parameters. It does nothing when the flash
     * is already on or no camera is open, and errors are only logged.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (cameraLoader.getCamera() == null) {
                    return;
                }
                Camera.Parameters parameters = cameraLoader.getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cameraLoader.getCamera().setParameters(parameters);
                isFlashOn = true;
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reverses turnOnFlash; onPause calls it before releasing the camera, while getCamera can
     * still return it.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            if (cameraLoader.getCamera() == null) {
                return;
            }
            Camera.Parameters parameters = cameraLoader.getCamera().getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cameraLoader.getCamera().setParameters(parameters);
            isFlashOn = false;
            toggleButtonImage();
        }
    }

    private void toggleButtonImage() {
    }
    /**
     * Shows the duration label and schedules a new task on the shared Timer, first after one
     * second and then every second. Any earlier task is cancelled first so only one counts.
     */
    void startTimer(){
        txtDuration.setVisibility(View.VISIBLE);
        if(tTask != null){
            tTask.cancel();
        }

        tTask = new TimerTask() {
            @Override
            public void run() {
                // duration is incremented on the Timer thread and formatted on the UI thread
                // below.
                duration++;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For a duration of 3725: hours is 1, minutes is 125 / 60 = 2 and seconds
                        // is 5, shown as "1:02:05". Hours are not zero-padded.
                        long hours   = duration / 3600;
                        long minutes = (duration - (hours * 3600)) / 60;
                        long seconds = duration - ((hours * 3600) + (minutes * 60));

                        String minText = minutes < 10 ? String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes);
                        String secText = seconds < 10 ? String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds);
                        txtDuration.setText(hours + ":" + minText + ":" + secText);

                        // Toggling on each tick makes the recording indicator blink: visible for
                        // one second, hidden the next.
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

    /**
     * Resets the counter, label and indicator only when a task exists, so a second call does
     * nothing.
     */
    void stopTimer(){
        if(tTask != null) {
            duration = 0;
            txtDuration.setText("00:00:00");
            imgAnim.setVisibility(View.GONE);
            tTask.cancel();
            tTask = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();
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
                return super.dispatchKeyEvent(keyEvent);
        }
    }
    /**
     * Returns early after requesting storage permission when it is missing. While recording, the
     * picture is taken at once. Otherwise continuous-picture mode skips focusing, and any other
     * mode runs one auto-focus pass and takes the picture whatever its result.
     */
    private void capture() {
        if(!checkPermissionsForCapture()) return;

        if(mIsRecording){
            takePicture();
        }else try {
            if(cameraLoader.getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                takePicture();
            }else{
                cameraLoader.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {
                        takePicture();
                    }
                });
            }
        }catch(Exception ee){
            // If reading the parameters or starting focus throws, the picture is still taken.
            takePicture();
        }
    }
    File recordFile;
    private boolean mIsRecording = false;
    /**
     * Toggles recording; neither direction runs until storage and audio permissions are both
     * granted.
     */
    private void record() {

        if(!checkPermissionsForRecord()) return;


        if (mIsRecording) {
            mIsRecording = false;
            // Stopping ends the writer and registers the file with FileManager. The thumbnail
            // refreshes now with the flash and again after one second without it.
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
            btnColorCamera.setEnabled(true);
            btnBW.setEnabled(true);
            txtDuration.setVisibility(View.GONE);

            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
            cv.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
            cv.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // BUCKET_ID is the hash code of the lowercased full file path, BUCKET_DISPLAY_NAME is
            // the lowercased file name, and "_data" holds the absolute path.
            cv.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
            cv.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME,  recordFile.getName().toLowerCase(Locale.US));
            cv.put("_data", recordFile.getAbsolutePath());
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
        } else {
            recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            // Without a folder to write into, nothing is recorded.
            if (recordFile == null) return;
            mIsRecording = true;
            // Video frames use the screen size read in initScreenSize.
            mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight);
            // The mode buttons are disabled while recording because either one rebuilds the chain
            // and replaces mMovieWriter. stopRecording must reach the same writer that started.
            imgGallery.setEnabled(false);
            btnColorCamera.setEnabled(false);
            btnBW.setEnabled(false);
            startTimer();
        }
    }

    /**
     * Saves the current rendered frame at the view's size into a Pictures folder named after the
     * app, using the current milliseconds plus ".jpg" as the name. The callback registers the
     * file, shows the thumbnail with the flash and adds it to the gallery.
     */
    private void takePicture(){
        mGPUImageView.saveToPictures(getString(R.string.app_name), System.currentTimeMillis()+".jpg", mGPUImageView.getWidth(), mGPUImageView.getHeight(), new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Uri uri) {
                // The scanner hands over a content URI, so the file is found through its DATA column.
                File file = new File(getRealPathFromURI(getApplication(), uri));
                FileManager.getInstance().addPhoto(file.getAbsolutePath());
                displayImage(true);
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                cv.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                cv.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                cv.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                cv.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,  file.getName().toLowerCase(Locale.US));
                cv.put("_data", file.getAbsolutePath());
                addToGallery(file, cv);

            }
        });
    }
    /**
     * Resolves a content URI to a file path by querying the DATA column and reading the first row;
     * the cursor is closed in finally even when reading throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts the prepared row into the images table. If the insert throws, the file goes to the
     * media scanner instead and the scan result is ignored.
     */
    private void addToGallery(File imagePath, ContentValues cv) {
        boolean alreadySaved = false;
        try {
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            alreadySaved = true;
        } catch (Exception t) {
        }
        if (!alreadySaved) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{imagePath.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // do nothing
                    }
                });
            } catch (Exception t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Builds a path under the public Pictures directory in a folder named after the app, creating
     * the folder if needed. It returns null if the folder cannot be made or the type matches
     * neither constant. Names use yyyyMMdd_HHmmss plus .jpg or .mp4, so two calls within one
     * second yield the same path.
     */
    private File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /* Adjust the exposure of the mGpuImageView */
    public void exposureTo(float modifier) {
        // Clamps the value to the range -2 to TOTAL_EXP before it reaches the filter and the bar.
        currentExp = modifier;

        if (currentExp > TOTAL_EXP) {
            currentExp = TOTAL_EXP;
        } else if (currentExp < -2f) {
            currentExp = -2f;
        }
        exposureFilter.setExposure(currentExp);

        // Progress counts tenths above -2, so 0 to 70, and the percentage is value * 100 / 70.
        // Exposure 0 gives 20 and "28.6%". Exposure 5 gives 70, exactly 100, shown as "100%".
        int value = (int)((currentExp + 2f) * 10f);
        ampBar.setProgress(value);
        float per = value * 100 / 70f;
        if(per == 100){
            txtExpPercent.setText("100%");
        }else{
            txtExpPercent.setText(String.format(Locale.US, "%.1f%%", per));
        }
    }

    /* Adjust the zoom of the mGpuImageView */
    public void zoomTo(float modifier) {
        // After clamping to 1 to 30, currentScale starts equal to the full zoom; updateZoom then
        // moves what it can onto hardware zoom.
        currentZoom = modifier;

        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        currentScale = currentZoom;

        updateZoom();
    }

    /**
     * Chooses a hardware zoom index from the camera's ratio list, where 100 means 1x. It then
     * loads a uniform scale matrix of currentScale into scaleFilter and updates the label and bar.
     */
    private void updateZoom(){
        try {
            Camera.Parameters parameters = cameraLoader.getCamera().getParameters();

            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();


                // A missing or empty list is treated as one 1x ratio, so index 0 is also the last
                // index and the whole zoom becomes digital.
                if(zoomRatios == null || zoomRatios.size() == 0){
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }

                int index = getCurrentZoomIndex(zoomRatios);
                // Parameters are written only when the index changes.
                if(parameters.getZoom() != index) {
                    parameters.setZoom(index);
                    cameraLoader.getCamera().setParameters(parameters);
                }

                // Inside the list's range, the hardware zoom sits at the lower ratio of the
                // bracket and no digital scale is added. Past the last ratio, the rest is digital:
                // with a top ratio of 400 and 6x requested, the scale is 6 / 4 = 1.5.
                if(index < zoomRatios.size() - 1){
                    currentScale = 1f;
                }else{
                    currentScale = currentZoom / (zoomRatios.get(index) / 100f);
                }
            }
        }catch (Exception e){
            // When zoom is unsupported or the parameters cannot be read, currentScale keeps the
            // full zoom set in zoomTo.
            e.printStackTrace();
        }

        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, currentScale, currentScale, currentScale);
        scaleFilter.setTransform3D(matrix);

        txtZoom.setText(String.format(Locale.US, "%.1fx", currentZoom));
        // Progress counts tenths above 1x, so 30x gives 290.
        zoomBar.setProgress((int) ((currentZoom - 1) * 10));
    }

    /**
     * Returns the first i where ratio i / 100 <= zoom <= ratio i+1 / 100, and otherwise the last
     * index. With ratios 100, 150, 200, 400: 1.7 gives 1, 2.0 gives 1 because the first match
     * wins, and 6 gives 3.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {
        for(int i = 0; i < zoomRatios.size() - 1; i++){
            double min = zoomRatios.get(i) / 100.0;
            if(min <= currentZoom && currentZoom <= zoomRatios.get(i + 1) / 100.0){
                return i;
            }
        }
        return zoomRatios.size() - 1;
    }

    /**
     * Request code 100 ties this storage request to the capture retry in
     * onRequestPermissionsResult.
     */
    private boolean checkPermissionsForCapture(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

            return false;
        }

        return true;
    }

    /**
     * Asks for storage and audio together under request code 200 when either is missing, which
     * matches the record retry.
     */
    private boolean checkPermissionsForRecord(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);

            return false;
        }

        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // allow turns false if any result is denied; an empty result array leaves it true, and the
        // retried call checks the permissions again.
        boolean allow = true;
        for(int perm: grantResults){
            if(perm != PackageManager.PERMISSION_GRANTED){
                allow = false;
                break;
            }
        }

        switch (requestCode){
            case 100:{
                if(allow){
                    // On grant, the original action is retried after one second if a preview view
                    // exists. On denial, the info panel shows the matching explanation.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mGPUImageView != null)
                            capture();
                        }
                    }, 1000);
                }else{
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 200: {
                if(allow){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mGPUImageView != null)
                            record();
                        }
                    }, 1000);
                }else{
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Hides the info panel and opens this app's system details settings page, built from the
     * package name, where permissions can be changed.
     */
    public void btnTurnOn_Click(View view){
        layInfo.setVisibility(View.GONE);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible info panel, and only otherwise goes to the default
        // behaviour.
        if(layInfo.getVisibility() == View.VISIBLE){
            layInfo.setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }
    /**
     * Shows an interstitial only when the boolean "value" in the HayYaNahe preferences file is
     * true (it defaults to true) and an ad has finished loading.
     */
    private void displayInterstitial() {
        Boolean hayYaNahe = Boolean.valueOf(getApplication().getSharedPreferences("HayYaNahe", 0).getBoolean("value", true));
        if (hayYaNahe){
            if(mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }

    private void requestNewInterstitial() {
        // Starts loading a new interstitial with a default request.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
