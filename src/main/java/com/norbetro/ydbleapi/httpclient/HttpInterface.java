/*
 * Holds a single callback interface whose onSuccess passes results as untyped varargs that the
 * receiver must cast.
 */
package com.norbetro.ydbleapi.httpclient;

/**
 * HttpMethod的请求结果回调
 */
public class HttpInterface {

    /**
     * onSuccess：服务器返回成功；onError：服务器错误码或网络错误；onWrong：返回的数据无法使用
     */
    public interface GeneralCallback {
        void onSuccess(Object... params);

        void onError(int errorCode, String errorMsg);

        void onWrong(String errorMsg);
    }
}
