/*
 * Builds the parameter maps for an Alipay app payment or app sign-in, turns a map into a
 * URL-encoded request string, and signs it with SHA256withRSA. The request string and the sign
 * part come from separate calls on the same map, so the map must not change between
 * buildOrderParam and getSign. The signature covers raw values sorted by key. The request string
 * holds encoded values in HashMap order.
 */
package com.dorrobex.alipayplus;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds and signs Alipay open-platform request strings (API version 2.0, RSA2 signatures): the app
 * payment request and the app sign-in (auth code) request.
 */
public class OrderInfoUtil2_0 {

    /**
     * The parameters of an app payment (alipay.trade.app.pay); the order itself goes as JSON in biz_content.
     */
    public static Map<String, String> buildOrderParamMap(String appId, String subject, String body, String amount,
                                                         String tradeNO) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("method", "alipay.trade.app.pay");
        params.put("charset", "utf-8");
        params.put("sign_type", "RSA2");
        // Local wall-clock time with no zone in the text; Locale.US keeps the digits ASCII
        // whatever the device locale is.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        params.put("version", "1.0");
        try {
            // The order goes in as one JSON string, so it is URL-encoded like any other value by
            // buildOrderParam and signed raw by getSign; a null argument leaves its key out, since
            // JSONObject.put with a null value removes the entry.
            params.put("biz_content", new JSONObject().put("subject", subject).put("body", body)
                    .put("total_amount", amount).put("out_trade_no", tradeNO).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    /**
     * The parameters of an app sign-in that asks the user for an auth code for this partner (pid) and app.
     */
    public static Map<String, String> buildAuthInfoMap(String pid, String appId, String targetId) {
        // Unlike the payment map, there is no timestamp, charset or version, so the signature
        // covers exactly these eleven pairs.
        Map<String, String> params = new HashMap<>();
        params.put("apiname", "com.alipay.account.auth");
        params.put("method", "alipay.open.auth.sdk.code.get");
        params.put("app_id", appId);
        params.put("app_name", "mc");
        params.put("biz_type", "openservice");
        params.put("pid", pid);
        params.put("product_id", "APP_FAST_LOGIN");
        params.put("scope", "kuaijie");
        params.put("target_id", targetId);
        params.put("auth_type", "AUTHACCOUNT");
        params.put("sign_type", "RSA2");
        return params;
    }

    /** The request string: every pair as key=URL-encoded value, joined by &. */
    public static String buildOrderParam(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Keys are appended unencoded and only values go through encode, so a subject "a b" comes
        // out as "subject=a+b".
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * "sign=" and the URL-encoded Base64 SHA256withRSA signature of the raw pairs sorted by key and joined
     * by &, made with the PKCS#8 private key given in Base64. A key that cannot sign gives an empty sign,
     * which Alipay refuses.
     */
    public static String getSign(Map<String, String> params, String rsaPrivateKey) {
        // Sorting gives the fixed order the signature is computed over, e.g.
        // app_id=..&biz_content=..&charset=utf-8&method=.., with values appended raw rather than
        // URL-encoded.
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (String key : keys) {
            if (content.length() > 0) {
                content.append('&');
            }
            content.append(key).append('=').append(params.get(key));
        }
        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(rsaPrivateKey, Base64.DEFAULT));
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(spec));
            signature.update(content.toString().getBytes("UTF-8"));
            // NO_WRAP keeps line breaks out of the Base64 text, and URL-encoding it stops '+', '/'
            // and '=' from being misread in the query string.
            return "sign=" + encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            return "sign=";
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this unchecked rethrow is not
            // expected to fire.
            throw new IllegalStateException(e);
        }
    }
}
