package com.norbetro.ydbleapi.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.util.SPUtil;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YDAsyncHttpClientTest {

    @Test
    public void generalParamNeedsAnAccessToken() {
        Context context = RuntimeEnvironment.getApplication();
        YDBleManager manager = YDBleManager.getInstance();
        manager.delAccessToken(context);
        // with no token nothing is sent; the call gives the manager its context
        manager.getBleKeyListFromServer(context, "u", null);
        assertNull(YDAsyncHttpClient.getGeneralParam(context, "relation/list"));

        SPUtil.getInstance(context).put("access_token", "tok1");
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, "relation/list");
        assertEquals("tok1", params.get("access_token"));
        assertEquals("relation/list", params.get("method"));
        manager.delAccessToken(context);
    }

    @Test
    public void hostSettingRedirectsBothHosts() {
        String lock = "https://lockapi.vendor.example/appapi/v1/server_time";
        String passport = "https://passport.vendor.example/check_accesstoken";
        String saved = System.clearProperty("ydble.server");
        try {
            assertEquals(lock, YDAsyncHttpClient.url(lock));
            System.setProperty("ydble.server", "http://127.0.0.1:40123");
            assertEquals("http://127.0.0.1:40123/appapi/v1/server_time", YDAsyncHttpClient.url(lock));
            assertEquals("http://127.0.0.1:40123/check_accesstoken", YDAsyncHttpClient.url(passport));
        } finally {
            if (saved == null) {
                System.clearProperty("ydble.server");
            } else {
                System.setProperty("ydble.server", saved);
            }
        }
    }
}
