package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the Alipay SDK's sign-in task (the Alipay SDK is not on Maven Central). It signs nobody in:
 * every signed request ends with the user-cancelled status (6001) unless a test granted another status.
 */
public class AuthTask {

    private static volatile String sGrantedStatus;

    public AuthTask(Activity activity) {
    }

    /** For a test's own use only: the status signed requests get from now on (e.g. "9000"); null: not signed in. */
    public static void setResultStatus(String status) {
        sGrantedStatus = status;
    }

    public String auth(String authInfo, boolean showLoading) {
        Map<String, String> result = authV2(authInfo, showLoading);
        return Answers.text(result.get("resultStatus"), result.get("result"));
    }

    /**
     * showLoading is ignored and the answer comes at once; the Alipay SDK blocks until the user
     * leaves its sign-in page.
     */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> params = Answers.parse(authInfo);
        String status = Answers.status(params, sGrantedStatus);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", Answers.memo(status));
        result.put("result", !"9000".equals(status) ? "" : "success=true&result_code=200&app_id=" + params.get("app_id")
                + "&auth_code=" + Integer.toHexString(authInfo.hashCode()) + "&target_id=" + params.get("target_id"));
        return result;
    }
}
