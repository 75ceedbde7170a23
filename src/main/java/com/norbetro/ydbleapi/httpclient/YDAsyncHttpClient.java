/*
 * Sends every GET, PUT and POST through one static AsyncHttpClient after rewriting the URL with
 * url(). It also builds the shared request parameters from the access token that YDBleManager
 * holds.
 */
package com.norbetro.ydbleapi.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.norbetro.ydbleapi.manager.YDBleManager;

import java.util.HashMap;

/**
 * HttpMethod所有请求共用的http客户端。
 * 系统属性 ydble.server（如 http://127.0.0.1:40123）设置后，替换URL中两个固定服务器的协议和主机部分。
 */
public class YDAsyncHttpClient {

    private static final String[] HOSTS = {"https://lockapi.vendor.example", "https://passport.vendor.example"};

    /**
     * A single static client serves all requests for the life of the process.
     */
    private static AsyncHttpClient mClient = new AsyncHttpClient();

    /**
     * 每个请求都带的参数：access_token 和 method；没有access token时返回null，请求不发送
     */
    public static HashMap<String, String> getGeneralParam(Context context, String methodName) {
        String token = YDBleManager.getInstance().getAccessToken();
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", token);
        params.put("method", methodName);
        return params;
    }

    public static void get(String url, RequestParams params, ResponseHandlerInterface handler) {
        mClient.get(url(url), params, handler);
    }

    public static void put(String url, RequestParams params, ResponseHandlerInterface handler) {
        mClient.put(url(url), params, handler);
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface handler) {
        mClient.post(url(url), params, handler);
    }

    static String url(String url) {
        // The property is read on every call, so it can be set or cleared at run time; with it set
        // to S, a URL made of a HOSTS entry plus "/x" becomes S + "/x".
        String server = System.getProperty("ydble.server");
        if (!TextUtils.isEmpty(server)) {
            for (String host : HOSTS) {
                // The first matching HOSTS prefix wins; any other URL, or an unset or empty
                // property, passes through unchanged.
                if (url.startsWith(host)) {
                    return server + url.substring(host.length());
                }
            }
        }
        return url;
    }
}
