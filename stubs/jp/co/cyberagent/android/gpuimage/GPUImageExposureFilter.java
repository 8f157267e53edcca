package jp.co.cyberagent.android.gpuimage;

/** Stand-in for GPUImage's exposure filter (renderer, not served here). */
public class GPUImageExposureFilter extends GPUImageFilter {
    private float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }
}
