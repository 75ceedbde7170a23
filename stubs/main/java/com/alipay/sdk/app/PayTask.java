package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in of the Alipay SDK's payment task (the Alipay SDK is not on Maven Central). It pays nothing:
 * every signed order ends with the user-cancelled status (6001) unless a test granted another status.
 */
public class PayTask {

    private static volatile String sGrantedStatus;

    public PayTask(Activity activity) {
    }

    /** For a test's own use only: the status signed orders get from now on (e.g. "9000"); null: unpaid. */
    public static void setResultStatus(String status) {
        sGrantedStatus = status;
    }

    /**
     * Returns at once, ignoring showLoading; the Alipay SDK's pay blocks until the user leaves the
     * payment page.
     */
    public String pay(String orderInfo, boolean showLoading) {
        Map<String, String> params = Answers.parse(orderInfo);
        String status = Answers.status(params, sGrantedStatus);
        return Answers.text(status, "9000".equals(status) ? response(params) : "");
    }

    private static String response(Map<String, String> params) {
        try {
            JSONObject biz = new JSONObject(params.getOrDefault("biz_content", "{}"));
            JSONObject resp = new JSONObject().put("code", "10000").put("msg", "Success")
                    .put("app_id", params.get("app_id"))
                    .put("out_trade_no", biz.optString("out_trade_no"))
                    .put("total_amount", biz.optString("total_amount"));
            return new JSONObject().put("alipay_trade_app_pay_response", resp).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
