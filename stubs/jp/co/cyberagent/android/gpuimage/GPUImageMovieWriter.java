package jp.co.cyberagent.android.gpuimage;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for GPUImage's movie writer (renderer, not served here): it encodes no frames, it
 * creates the file at startRecording and closes it at stopRecording.
 */
public class GPUImageMovieWriter extends GPUImageFilter {
    private FileOutputStream out;

    public void startRecording(String path, int width, int height, int degrees) {
        try {
            out = new FileOutputStream(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }
}
