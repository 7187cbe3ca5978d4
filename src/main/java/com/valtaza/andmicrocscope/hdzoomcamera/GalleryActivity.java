/*
 * Shows every photo and video path that FileManager holds as square thumbnails in a grid, newest
 * first. onCreate takes FileManager's oldest-first list and reverses a copy of it. An anonymous
 * BaseAdapter serves that copy to the GridView and loads each cell through the ImageLoader that
 * CameraApplication set up at start.
 */
package com.valtaza.andmicrocscope.hdzoomcamera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils.FileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's photos and videos in a grid, newest first.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // A copy is reversed rather than FileManager's own list, because getNewPhotoUri treats
        // that list's last entry as the newest. Reversing it in place would make the main screen's
        // thumbnail show the oldest item.
        final List<String> paths = new ArrayList<>(FileManager.getInstance().getPaths());
        Collections.reverse(paths);
        // Cells are square and a third of the screen width, e.g. 1080 / 3 = 360 px.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        ((GridView) findViewById(R.id.gridGallery)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                // A recycled view already has its size and crop, so only a new one is set up; in
                // both cases the image is replaced below.
                if (view == null) {
                    view = new ImageView(GalleryActivity.this);
                    view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // Paths are plain absolute file paths, and ImageLoader needs a uri with a scheme.
                ImageLoader.getInstance().displayImage("file://" + paths.get(position), view);
                return view;
            }
        });
    }
}
