/*
 * Wraps the result map of an Alipay auth call in three read-only strings, each read once in the
 * constructor through value(), which can strip the enclosing braces.
 */
package com.dorrobex.alipayplus;

import java.util.Map;

/**
 * The map that Alipay's AuthTask.authV2 answers (resultStatus, result, memo), with the SDK's enclosing
 * braces removed from each value when asked.
 */
public class AuthResult {

    private final String mResultStatus;
    private final String mResult;
    private final String mMemo;

    public AuthResult(Map<String, String> raw, boolean removeBrackets) {
        mResultStatus = value(raw, "resultStatus", removeBrackets);
        mResult = value(raw, "result", removeBrackets);
        mMemo = value(raw, "memo", removeBrackets);
    }

    private static String value(Map<String, String> raw, String key, boolean removeBrackets) {
        String value = raw.get(key);
        // Only one pair is removed, and only when the value both starts with "{" and ends with
        // "}": "{{x}}" gives "{x}", "{x" stays as is, and a missing key stays null.
        if (removeBrackets && value != null && value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return mResultStatus;
    }

    public String getResult() {
        return mResult;
    }

    public String getMemo() {
        return mMemo;
    }
}
