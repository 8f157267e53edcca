package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for a Fabric kit (crash reporting service, not served here).
 */
public abstract class Kit {
    protected abstract void onStart(Context context);
}
