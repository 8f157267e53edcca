package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for a GPUImage filter (renderer, not served here): filters keep their values and draw
 * nothing.
 */
public class GPUImageFilter {
}
