package com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils;

import android.app.Activity;
import android.hardware.Camera;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Opens the back camera, hands its preview to the GPUImageView and switches its focus mode
 * between photo and video.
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

    /**
     * Opens the first back camera, or camera 0 when there is none. Throws when it cannot be opened.
     */
    public void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
            }
        }
        Camera.getCameraInfo(cameraId, info);
        camera = Camera.open(cameraId);
        changeToPhoto();

        // The sensor's orientation, less the screen's rotation; a front camera is mirrored.
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int screen = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        int degrees = front ? (info.orientation + screen) % 360 : (info.orientation - screen + 360) % 360;
        gpuImageView.getGPUImage().setUpCamera(camera, degrees, front, false);
    }

    public Camera getCamera() {
        return camera;
    }

    public void releaseCamera() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    public void changeToPhoto() {
        setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public void changeToVideo() {
        setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    /**
     * Only a mode the camera lists is set.
     */
    private void setFocusMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(mode)) {
            parameters.setFocusMode(mode);
            camera.setParameters(parameters);
        }
    }
}
