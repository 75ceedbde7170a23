package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in of the APICloud module base class (the APICloud module SDK is not on Maven Central): a module
 * lives in the host's web view and reaches the host's Activity and secure values through it.
 */
public class UZModule {

    protected final Activity mContext;
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = webView.getActivity();
    }

    public Context getContext() {
        return mContext;
    }

    public String getSecureValue(String key) {
        return mWebView.getSecureValue(key);
    }
}
