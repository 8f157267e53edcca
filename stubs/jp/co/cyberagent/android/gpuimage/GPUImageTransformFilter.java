package jp.co.cyberagent.android.gpuimage;

/** Stand-in for GPUImage's transform filter (renderer, not served here). */
public class GPUImageTransformFilter extends GPUImageFilter {
    private float[] transform3D;

    public void setTransform3D(float[] transform3D) {
        this.transform3D = transform3D;
    }
}
