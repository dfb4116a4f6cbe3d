package io.dcloud.feature.uniapp.bridge;

/**
 * uni-app host stand-in: the page's callback that a module method answers through.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
