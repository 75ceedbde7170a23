package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in of the APICloud module call context (the APICloud module SDK is not on Maven Central): one
 * JavaScript call's parameters as a JSON object, and the way its replies go back to the host that made it.
 */
public class UZModuleContext {

    /** Receives each reply; err is null for a success reply. delete tells whether the JS callback is released. */
    public interface Listener {
        void onReply(boolean success, JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject mParams;
    private final Listener mListener;

    public UZModuleContext(JSONObject params, Listener listener) {
        mParams = params;
        mListener = listener;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public String optString(String name, String fallback) {
        return mParams.optString(name, fallback);
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    public long optLong(String name) {
        return mParams.optLong(name);
    }

    public boolean optBoolean(String name) {
        return mParams.optBoolean(name);
    }

    public Object optObject(String name) {
        return mParams.opt(name);
    }

    /**
     * Replies go to the Listener given at construction, where APICloud calls back into the page's
     * JavaScript function.
     */
    public void success(JSONObject ret, boolean delete) {
        mListener.onReply(true, ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        mListener.onReply(false, ret, err, delete);
    }
}
