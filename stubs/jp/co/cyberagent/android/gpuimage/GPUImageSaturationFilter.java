package jp.co.cyberagent.android.gpuimage;

/** Stand-in for GPUImage's saturation filter (renderer, not served here). */
public class GPUImageSaturationFilter extends GPUImageFilter {
    private float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }
}
