// Plain stand-in for the video encoder (not served on Maven Central): frames pass through unchanged
// and none is encoded; startRecording creates the file at the path given.
package jp.co.cyberagent.android.gpuimage;

import java.io.File;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {

    public void startRecording(String outputPath, int width, int height) {
        try {
            new File(outputPath).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
    }
}
