/*
 * Checks FileManager against a real folder. An empty folder gives no newest uri. After files are
 * added, only the .jpg and .mp4 are listed, ordered by modification time rather than by name, and
 * the last one becomes the newest uri.
 */
package com.valtaza.andmicrocscope.hdzoomcamera;

import static org.junit.Assert.*;

import android.os.Environment;

import com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void readsPhotosAndVideosOldestFirstAndGivesTheNewest() throws Exception {
        FileManager files = FileManager.getInstance();
        // This must be the app_name folder that CameraApplication handed to the shared FileManager
        // when Robolectric created the application.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Zoom Camera");
        folder.mkdirs();
        files.initPhotosPaths();
        assertNull(files.getNewPhotoUri());

        File video = new File(folder, "a.mp4");
        File photo = new File(folder, "b.jpg");
        for (File file : new File[]{video, photo, new File(folder, "c.txt")}) {
            file.createNewFile();
        }
        // a.mp4 sorts first by name but gets the later time, so the expected order shows the
        // sorting is by date.
        video.setLastModified(2000000);
        photo.setLastModified(1000000);
        files.initPhotosPaths();
        assertEquals(Arrays.asList(photo.getAbsolutePath(), video.getAbsolutePath()), files.getPaths());
        assertEquals("file://" + video.getAbsolutePath(), files.getNewPhotoUri());
    }
}
