package com.alipay.sdk.app;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in part of the Alipay SDK (not on Maven Central), shared by PayTask and AuthTask: reads a request
 * string and decides its status. A request without app_id or sign is refused (4000); a signed one gets the
 * status a test granted, else the user-cancelled status (6001): nothing is ever paid or signed in.
 */
final class Answers {

    private Answers() {
    }

    static Map<String, String> parse(String request) {
        Map<String, String> params = new HashMap<>();
        for (String pair : request.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String status(Map<String, String> params, String granted) {
        if (params.getOrDefault("app_id", "").isEmpty() || params.getOrDefault("sign", "").isEmpty()) {
            return "4000";
        }
        return granted != null ? granted : "6001";
    }

    static String memo(String status) {
        switch (status) {
            case "9000":
                return "处理成功";
            case "6001":
                return "用户中途取消";
            case "4000":
                return "请求参数错误或未签名";
            default:
                return "";
        }
    }

    static String text(String status, String result) {
        return "resultStatus={" + status + "};memo={" + memo(status) + "};result={" + result + "}";
    }
}
