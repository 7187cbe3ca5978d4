package com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils;

import android.content.Context;
import android.os.Environment;

import com.valtaza.andmicrocscope.hdzoomcamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The paths of the app's photos and videos in Pictures/app_name, oldest first.
 */
public class FileManager {

    private static FileManager instance;
    private final List<String> paths = new ArrayList<>();
    private File folder;

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Called once at the start: the folder MainActivity saves into, read at once so the first
     * thumbnail shows before MainActivity reads it again.
     */
    public void init(Context context) {
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        initPhotosPaths();
    }

    /**
     * Reads the folder's .jpg and .mp4 files, oldest to newest by date.
     */
    public void initPhotosPaths() {
        paths.clear();
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (name.endsWith(".jpg") || name.endsWith(".mp4")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    public void addPhoto(String path) {
        paths.add(path);
    }

    public void addVideo(File file) {
        paths.add(file.getAbsolutePath());
    }

    public List<String> getPaths() {
        return paths;
    }

    /**
     * The newest item as a uri ImageLoader reads, or null when there is none.
     */
    public String getNewPhotoUri() {
        return paths.isEmpty() ? null : "file://" + paths.get(paths.size() - 1);
    }
}
