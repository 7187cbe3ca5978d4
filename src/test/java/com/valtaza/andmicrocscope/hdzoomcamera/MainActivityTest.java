/*
 * Drives the app through Robolectric: each test starts MainActivity from the package's launch
 * intent and checks one job. The jobs are the permission screen, zoom and exposure buttons, the
 * filter chain, capture, recording, tap focus, the gallery, the compass, ads, pause and resume,
 * and the bottom bar's layout. setUp fakes OpenGL ES 2.0, one back camera, the camera permission
 * and a mocked media store. Helpers read MainActivity's private fields by reflection and advance
 * the paused main looper's clock, so timed behaviour runs through idle, while waitFor polls for
 * work from other threads.
 */
package com.valtaza.andmicrocscope.hdzoomcamera;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.arch.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils.CameraLoader;
import com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/** The app's jobs, with MainActivity started as the launcher starts it, on a phone-like device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Capture asks for STORAGE alone; recording asks for STORAGE and AUDIO together.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private Application app;
    /** The device's media store, as it answers an app of target SDK 28 (Robolectric's refuses "_data"). */
    private final ContentProvider media = mock(ContentProvider.class);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // Reports OpenGL ES 2.0 (major version in the high 16 bits), which the GPUImage preview
        // requires.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A single back-facing camera with id 0, so CameraLoader's search for a back camera lands
        // on it.
        ShadowCamera.addCameraInfo(0, info);
        // Granted up front so MainActivity stays on the camera screen; the permission-screen test
        // revokes it again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Routes MediaStore calls to the mock, whose insert returns null by default; the recording
        // test checks the video insert on it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    /** Starts the app's launcher activity as the launcher does. */
    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher activity is no longer MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, post-create and resume and makes the window visible, so the
        // camera is open when a test goes on.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    private Camera camera() {
        // Reads the private cameraLoader field; the camera is null once the activity has released
        // it on pause.
        return ((CameraLoader) ReflectionHelpers.getField(activity, "cameraLoader")).getCamera();
    }

    /** Gives the open camera zoom ratios 1x..4x and the continuous focus modes. */
    private Camera.Parameters zoomingCamera() {
        // Tests keep this object and later read zoom and focus mode from it, so they rely on the
        // shadow camera handing out the same Parameters instance each time.
        Camera.Parameters p = camera().getParameters();
        p.set("zoom-supported", "true");
        p.set("max-zoom", "4");
        // Ratios are in hundredths, as in the Camera API: indices 0..4 stand for 1x, 1.5x, 2x, 3x
        // and 4x, matching max-zoom 4.
        p.set("zoom-ratios", "100,150,200,300,400");
        shadowOf(p).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        return p;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int progress(int id) {
        return ((ProgressBar) activity.findViewById(id)).getProgress();
    }

    private float scale() {
        // currentScale is the part of the zoom applied on the GPU rather than by the camera.
        return ReflectionHelpers.getField(activity, "currentScale");
    }

    private List<GPUImageFilter> filters() {
        GPUImageView view = ReflectionHelpers.getField(activity, "mGPUImageView");
        return ((GPUImageFilterGroup) view.getFilter()).getFilters();
    }

    private void idle(long millis) {
        // Robolectric's paused looper runs posted and delayed work only as its clock is moved
        // forward here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on other threads (image loading, the recording timer) to reach the main looper. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 150 rounds of 20 ms, about three seconds. Each round sleeps so other threads can
        // post, then runs whatever reached the main looper.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static MotionEvent touch(int action, float x) {
        // Arguments are down time, event time, action, x, y = 100 and no meta state.
        return MotionEvent.obtain(0, 0, action, x, 100, 0);
    }

    private void hold(int id, long millis) {
        View button = activity.findViewById(id);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        // The press lasts exactly as long as the looper clock is advanced, so repeated steps while
        // held run for millis. The clock then moves 200 ms more before the test checks.
        idle(millis);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        idle(200);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private File mediaFolder() {
        // The same Pictures/app_name folder FileManager reads and saves go to.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name));
    }

    @Test
    public void startShowsPreviewColourChainAndNewestThumbnail() throws Exception {
        mediaFolder().mkdirs();
        // A real 4x4 JPEG, so ImageLoader has something it can decode for the thumbnail.
        try (FileOutputStream out = new FileOutputStream(new File(mediaFolder(), "1.jpg"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Robolectric already ran CameraApplication.onCreate before this file existed; running it
        // again makes FileManager reread the folder and see 1.jpg.
        app.onCreate();
        start();

        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        // The preview is expected as layRoot's first child, the same spot the pause test looks at.
        assertTrue(((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0) instanceof GPUImageView);
        List<GPUImageFilter> filters = filters();
        // In colour mode the chain is, in order, transform, exposure and the movie writer last.
        assertEquals(3, filters.size());
        assertTrue(filters.get(0) instanceof GPUImageTransformFilter);
        assertTrue(filters.get(1) instanceof GPUImageExposureFilter);
        assertTrue(filters.get(2) instanceof GPUImageMovieWriter);
        assertEquals("1.0x", text(R.id.txtZoom));
        assertTrue(activity.findViewById(R.id.btnColorCamera).isSelected());
        ImageView gallery = activity.findViewById(R.id.imgGallery);
        // ImageLoader decodes off the main thread, so the drawable only shows up after polling.
        waitFor(() -> gallery.getDrawable() != null);
    }

    @Test
    public void withoutCameraPermissionThePermissionScreenAsksAndReturns() {
        // With the camera permission revoked, MainActivity hands over to the permission screen and
        // finishes at once.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();
        assertEquals(Waxes_Permissions_Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Waxes_Permissions_Activity screen = Robolectric.buildActivity(Waxes_Permissions_Activity.class).setup().get();
        // The second child of the layout's root is the button clicked to request the permission.
        ViewGroup content = screen.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // A refusal must leave the screen open; only a grant reopens MainActivity and finishes
        // this screen.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(screen.isFinishing());
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void holdingZoomButtonsSpeedsUpAndClamps() {
        start();
        Camera.Parameters p = zoomingCamera();
        // 150 ms of holding moves the zoom from 1.0x to 1.3x.
        hold(R.id.btnZoomPlus, 150);
        assertEquals("1.3x", text(R.id.txtZoom));
        // Three seconds reaches the 30x ceiling. The bar reads 290, which fits (30 − 1) × 10. The
        // camera sits at its top step 4 (4x), and the GPU adds the rest, 30 / 4 = 7.5.
        hold(R.id.btnZoomPlus, 3000);
        assertEquals("30.0x", text(R.id.txtZoom));
        assertEquals(290, progress(R.id.zoomBar));
        assertEquals(4, p.getZoom());
        assertEquals(7.5f, scale(), 0.001f);
        // Holding minus as long brings the zoom back to the 1.0x floor and camera step 0.
        hold(R.id.btnZoomMinus, 3000);
        assertEquals("1.0x", text(R.id.txtZoom));
        assertEquals(0, p.getZoom());
    }

    @Test
    public void zoomSplitsBetweenCameraStepsAndGpuScale() {
        start();
        // Before zoomingCamera the camera reports no zoom support, so the whole 6x lands on the
        // GPU scale.
        activity.zoomTo(6f);
        assertEquals(6f, scale(), 0.001f);
        Camera.Parameters p = zoomingCamera();
        // With the ratios set, 1.5x and 3x are expected to need no GPU scale, with the camera at
        // steps 0 and 2.
        activity.zoomTo(1.5f);
        assertEquals(0, p.getZoom());
        assertEquals(1f, scale(), 0.001f);
        activity.zoomTo(3f);
        assertEquals(2, p.getZoom());
        assertEquals(1f, scale(), 0.001f);
        // 6x is beyond the camera's 4x, so the camera takes step 4 and the GPU adds 6 / 4 = 1.5.
        // The bar's 50 fits (6 − 1) × 10.
        activity.zoomTo(6f);
        assertEquals(4, p.getZoom());
        assertEquals(1.5f, scale(), 0.001f);
        assertEquals("6.0x", text(R.id.txtZoom));
        assertEquals(50, progress(R.id.zoomBar));
        // Requests below 1x are held at 1.0x.
        activity.zoomTo(0.5f);
        assertEquals("1.0x", text(R.id.txtZoom));
    }

    @Test
    public void exposureButtonsClampAndShowPercent() {
        start();
        // The starting value is progress 20 on a bar whose top is 70 (the value reached at 100%),
        // shown as 20 / 70 = 28.6%.
        assertEquals("28.6%", text(R.id.txtExpPercent));
        assertEquals(20, progress(R.id.ampBar));
        // Two seconds of holding is enough to clamp at 70 (100%); the minus button clamps at 0
        // (0.0%).
        hold(R.id.btnAmpPlus, 2000);
        assertEquals("100%", text(R.id.txtExpPercent));
        assertEquals(70, progress(R.id.ampBar));
        hold(R.id.btnAmpMinus, 2000);
        assertEquals("0.0%", text(R.id.txtExpPercent));
        assertEquals(0, progress(R.id.ampBar));
    }

    @Test
    public void blackAndWhiteAddsSaturationAndKeepsZoom() {
        start();
        activity.zoomTo(2f);
        // Black and white rebuilds the chain with a saturation filter just before the movie
        // writer, and must keep the 2.0x zoom.
        click(R.id.btnBW);
        assertTrue(activity.findViewById(R.id.btnBW).isSelected());
        assertFalse(activity.findViewById(R.id.btnColorCamera).isSelected());
        assertEquals(4, filters().size());
        assertTrue(filters().get(2) instanceof GPUImageSaturationFilter);
        assertEquals("2.0x", text(R.id.txtZoom));
        click(R.id.btnColorCamera);
        assertTrue(activity.findViewById(R.id.btnColorCamera).isSelected());
        assertEquals(3, filters().size());
    }

    private GPUImageView spyPreview() {
        // A spy takes the place of the private preview field, so saving is stubbed out and only
        // its arguments are checked.
        GPUImageView view = spy((GPUImageView) ReflectionHelpers.getField(activity, "mGPUImageView"));
        doNothing().when(view).saveToPictures(anyString(), anyString(), anyInt(), anyInt(), any());
        ReflectionHelpers.setField(activity, "mGPUImageView", view);
        return view;
    }

    @Test
    public void captureAsksForStorageThenFocusesAndSaves() {
        start();
        // Without storage permission, the first tap only requests it, with code 100.
        click(R.id.btnCapture);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        GPUImageView view = spyPreview();
        // Without zoomingCamera's continuous focus modes, capture is expected to request autofocus
        // first and save only in its callback.
        click(R.id.btnCapture);
        verify(view, never()).saveToPictures(anyString(), anyString(), anyInt(), anyInt(), any());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // Even a failed focus (false) leads to a save into the Zoom Camera folder with a .jpg
        // name.
        shadowOf(camera()).invokeAutoFocusCallback(false, camera());
        verify(view).saveToPictures(eq("Zoom Camera"), endsWith(".jpg"), anyInt(), anyInt(), any());
    }

    @Test
    public void continuousFocusAndVolumeKeysShootAtOnce() {
        shadowOf(app).grantPermissions(STORAGE);
        start();
        // With continuous-picture focus listed, no autofocus request is expected before saving.
        zoomingCamera();
        GPUImageView view = spyPreview();
        click(R.id.btnCapture);
        // Both volume-key events are consumed by the activity; together with the tap, exactly two
        // saves are expected.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        verify(view, times(2)).saveToPictures(anyString(), anyString(), anyInt(), anyInt(), any());
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void recordingCountsLocksButtonsAndAddsTheVideo() throws Exception {
        start();
        click(R.id.btnRecord);
        // Recording asks with code 200 before anything starts.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE, AUDIO);
        click(R.id.btnRecord);
        // A started recording creates its file in the media folder at once and locks the gallery
        // and mode buttons.
        assertEquals(1, mediaFolder().listFiles().length);
        assertFalse(activity.findViewById(R.id.imgGallery).isEnabled());
        assertFalse(activity.findViewById(R.id.btnBW).isEnabled());
        // The duration text comes from the recording timer off the main thread, so it is polled;
        // its first shown value is 0:00:01.
        waitFor(() -> !text(R.id.txtDuration).isEmpty());
        assertEquals("0:00:01", text(R.id.txtDuration));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgAnim).getVisibility());

        // Stopping unlocks the buttons, hides the counter and the animation image, makes the video
        // the newest item and inserts it into the media store.
        click(R.id.btnRecord);
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());
        assertTrue(activity.findViewById(R.id.btnColorCamera).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.txtDuration).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgAnim).getVisibility());
        assertEquals("file://" + mediaFolder().listFiles()[0].getAbsolutePath(), FileManager.getInstance().getNewPhotoUri());
        verify(media).insert(eq(MediaStore.Video.Media.EXTERNAL_CONTENT_URI), any());
    }

    @Test
    public void tapFocusesShowsResultAndHidesRing() {
        start();
        Camera.Parameters p = zoomingCamera();
        View preview = ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
        // A touch that moves 300 px between down and up requests no focus.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300));
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());

        // A tap in place shows the ring and switches to auto focus. A successful callback restores
        // continuous-picture focus and shows the success drawable, and the ring hides within a
        // second.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
        ImageView ring = activity.findViewById(R.id.imgFocus);
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, p.getFocusMode());
        assertEquals(R.drawable.focus_succeed, shadowOf(ring.getDrawable()).getCreatedFromResId());
        idle(1000);
        assertEquals(View.GONE, ring.getVisibility());
    }

    @Test
    public void galleryShowsPhotosAndVideosNewestFirst() throws Exception {
        File folder = mediaFolder();
        folder.mkdirs();
        new File(folder, "a.jpg").createNewFile();
        File video = new File(folder, "b.mp4");
        video.createNewFile();
        // Stamped five seconds ahead so the video is the newest file, whatever time a.jpg got.
        video.setLastModified(System.currentTimeMillis() + 5000);
        start();
        click(R.id.imgGallery);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        GridView grid = gallery.findViewById(R.id.gridGallery);
        assertEquals(2, grid.getAdapter().getCount());
        // The grid holds both files with the video first, the reverse of FileManager's
        // oldest-first order.
        assertEquals(video.getAbsolutePath(), grid.getAdapter().getItem(0));
    }

    @Test
    public void refusedPermissionShowsPanelThatOpensSettings() {
        start();
        View panel = activity.findViewById(R.id.layInfo);
        // A refusal for code 100 shows the info panel with the capture text. Back then only hides
        // the panel and does not leave the activity.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), text(R.id.txtInfo));
        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());

        // For code 200, a single refused entry among granted ones is enough to show the record
        // text.
        activity.onRequestPermissionsResult(200, new String[]{STORAGE, AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Clicking the panel's second child next hides the panel and opens this app's page in the
        // system settings.
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));
        ((ViewGroup) panel).getChildAt(1).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
    }

    @Test
    public void grantedOrEmptyPermissionResultRetriesTheAction() {
        start();
        shadowOf(app).grantPermissions(STORAGE, AUDIO);
        // A granted result retries the capture, seen here as an autofocus request.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(1000);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // Empty arrays, as Android sends when a request is interrupted, are still expected to
        // retry recording. The B&W button is disabled as a result, and the panel is not shown.
        activity.onRequestPermissionsResult(200, new String[0], new int[0]);
        idle(1000);
        assertFalse(activity.findViewById(R.id.btnBW).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.layInfo).getVisibility());
    }

    @Test
    public void compassWritesHeadingUntilPaused() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowSensors.addSensor(accelerometer);
        shadowSensors.addSensor(magnetic);
        start();
        // Gravity points along +z (device lying flat), and the field's horizontal part points
        // along −x. E × A = (0, 294.3, 0), so H = +y and M = −x. The azimuth is atan2(1, 0) = 90°,
        // and round(90 / 45) = 2 picks E.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 9.81f}).build());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                .setValues(new float[]{-30, 0, -40}).build());
        assertEquals("90° E", text(R.id.txtHeading));
        // Pausing must unregister the compass from every sensor.
        controller.pause();
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    @Test
    public void adShowsAfterCaptureAndGalleryOnlyWhenAllowedAndReloads() {
        start();
        // A spy replaces the package-visible ad field so show and loadAd calls can be counted.
        InterstitialAd ad = spy(activity.mInterstitialAd);
        activity.mInterstitialAd = ad;
        click(R.id.btnCapture);
        verify(ad, never()).show();
        // The ad shows only after a delay of at most 500 ms, and a new one is requested.
        idle(500);
        verify(ad).show();
        verify(ad).loadAd(any(AdRequest.class));

        // With the value flag in the HayYaNahe preferences set to false, opening the gallery shows
        // no further ad.
        app.getSharedPreferences("HayYaNahe", 0).edit().putBoolean("value", false).commit();
        click(R.id.imgGallery);
        verify(ad, times(1)).show();
    }

    @Test
    public void pauseStopsRecordingAndReleasesCameraResumeRebuilds() {
        shadowOf(app).grantPermissions(STORAGE, AUDIO);
        start();
        click(R.id.btnRecord);
        ViewGroup root = activity.findViewById(R.id.layRoot);
        View preview = root.getChildAt(0);
        // Pausing mid-recording stops it (buttons unlocked, video added as the newest item),
        // releases the camera and takes the preview out of layRoot.
        controller.pause();
        assertTrue(activity.findViewById(R.id.btnBW).isEnabled());
        assertNotNull(FileManager.getInstance().getNewPhotoUri());
        assertNull(camera());
        assertFalse(root.getChildAt(0) instanceof GPUImageView);

        // Resume reopens the camera and puts a new GPUImageView in place, not the old one.
        controller.resume();
        assertNotNull(camera());
        assertTrue(root.getChildAt(0) instanceof GPUImageView);
        assertNotSame(preview, root.getChildAt(0));
    }

    @Test
    public void phoneScalesBottomBarToScreenWidth() {
        start();
        View bar = activity.findViewById(R.id.bottomBar);
        // Robolectric's default screen is 320 px wide. The values fit a 360-px bar scaled about
        // its centre by 320 / 360 ≈ 0.889 and placed at x = (320 − 360) / 2 = −20.
        assertEquals(320 / 360f, bar.getScaleX(), 0.001f);
        assertEquals(-20f, bar.getX(), 0.001f);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletCentresBottomBarUnscaled() {
        start();
        View bar = activity.findViewById(R.id.bottomBar);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(1f, bar.getScaleX(), 0.001f);
        // At sw600dp the bar is not scaled and is centred: x = (screen width − bar width) / 2.
        assertEquals((width - bar.getWidth()) / 2, bar.getX(), 0.001f);
    }
}
