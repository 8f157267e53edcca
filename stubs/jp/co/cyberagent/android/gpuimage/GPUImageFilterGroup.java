package jp.co.cyberagent.android.gpuimage;

import java.util.List;

/** Stand-in for GPUImage's filter group (renderer, not served here). */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }
}
