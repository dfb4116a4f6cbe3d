package io.dcloud.feature.uniapp.common;

/**
 * uni-app host stand-in: base of a native module. The host sets mWXSDKInstance before a page
 * calls the module's methods.
 */
public class UniModule {
    public UniSDKInstance mWXSDKInstance;
}
