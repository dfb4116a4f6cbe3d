package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * uni-app host stand-in: the page instance that the host gives a module.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
