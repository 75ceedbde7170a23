package com.norbetro.ydbleapi.util;

import android.util.Log;

import com.norbetro.ydbleapi.bean.Constants;

/**
 * SDK的日志输出，enableLog统一打开或关闭所有TAG的日志
 */
public class MyLogger {

    private static boolean mEnabled = Constants.DEBUG;

    private final String mTag;

    private MyLogger(String tag) {
        mTag = tag;
    }

    public static MyLogger ddLog(String tag) {
        return new MyLogger(tag);
    }

    public void enableLog(boolean enable) {
        mEnabled = enable;
    }

    public void e(String msg) {
        if (mEnabled) {
            Log.e(mTag, msg);
        }
    }

    public void i(String msg) {
        if (mEnabled) {
            Log.i(mTag, msg);
        }
    }

    public void d(String msg) {
        if (mEnabled) {
            Log.d(mTag, msg);
        }
    }
}
