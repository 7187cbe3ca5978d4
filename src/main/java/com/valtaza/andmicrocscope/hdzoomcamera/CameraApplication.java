package com.valtaza.andmicrocscope.hdzoomcamera;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils.FileManager;

/**
 * Started before any screen: sets up Universal Image Loader for the thumbnails and the gallery, and
 * tells FileManager which folder holds the app's photos and videos.
 */
public class CameraApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FileManager.getInstance().init(this);
    }
}
