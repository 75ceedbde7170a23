package com.uzmap.pkg.uzcore;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the APICloud host's web view (the APICloud module SDK is not on Maven Central): the host
 * makes it around its Activity and supplies the app's secure configuration values.
 */
public class UZWebView {

    private final Activity mActivity;
    private final Map<String, String> mSecureValues;

    public UZWebView(Activity activity) {
        this(activity, new HashMap<String, String>());
    }

    public UZWebView(Activity activity, Map<String, String> secureValues) {
        mActivity = activity;
        mSecureValues = secureValues;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /** The secure value of that name, null when the host has none. */
    public String getSecureValue(String key) {
        return mSecureValues.get(key);
    }
}
