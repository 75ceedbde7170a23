/*
 * Splits the result text of the Alipay SDK into a JSONObject of name to raw value, so callers can
 * read resultStatus, memo and result by name.
 */
package com.dorrobex.alipayplus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Reads the result text of Alipay's PayTask.pay and AuthTask.auth: resultStatus={..};memo={..};result={..}.
 */
public class Result {

    /**
     * Each name=value part as name to raw value, braces kept. Parts are cut only at a separator right after
     * a closing brace, so a separator inside a value stays in it.
     */
    public static JSONObject string2JSON(String text, String separator) throws JSONException {
        JSONObject json = new JSONObject();
        // With separator ";", "a={x;y};b={z}" gives "a={x;y}" and "b={z}"; Pattern.quote lets the
        // separator contain regex characters, and a repeated name keeps its last value.
        for (String part : text.split("(?<=\\})" + Pattern.quote(separator))) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                json.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return json;
    }
}
