package com.dorrobex.alipayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AliPayRequestTest {

    /** Verifies a request string as Alipay does: the decoded pairs but sign, sorted by key, against sign. */
    private static boolean verifies(String request, PublicKey key) throws Exception {
        Map<String, String> pairs = new TreeMap<>();
        for (String pair : request.split("&")) {
            int eq = pair.indexOf('=');
            pairs.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] sign = Base64.getDecoder().decode(pairs.remove("sign"));
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            content.append(content.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(content.toString().getBytes(StandardCharsets.UTF_8));
        return verifier.verify(sign);
    }

    @Test
    public void signedOrderVerifiesAndAChangedFieldFails() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String privateKey = Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded());

        Map<String, String> order = OrderInfoUtil2_0.buildOrderParamMap("2021000000000001", "门锁 & 钥匙", "a+b=c", "0.01", "T20240001");
        assertEquals("alipay.trade.app.pay", order.get("method"));
        JSONObject biz = new JSONObject(order.get("biz_content"));
        assertEquals("0.01", biz.getString("total_amount"));
        assertEquals("T20240001", biz.getString("out_trade_no"));
        String request = OrderInfoUtil2_0.buildOrderParam(order) + "&" + OrderInfoUtil2_0.getSign(order, privateKey);
        assertTrue(verifies(request, pair.getPublic()));

        Map<String, String> changed = new HashMap<>(order);
        changed.put("biz_content", order.get("biz_content").replace("0.01", "0.02"));
        assertFalse(verifies(OrderInfoUtil2_0.buildOrderParam(changed) + "&" + OrderInfoUtil2_0.getSign(order, privateKey), pair.getPublic()));
    }

    @Test
    public void resultTextSplitsAsTheModuleReadsIt() throws Exception {
        JSONObject json = Result.string2JSON("resultStatus={6001};memo={取消;稍后再试};result={a=1&b={2}}", ";");
        assertEquals("{6001}", json.getString("resultStatus"));
        assertEquals("{取消;稍后再试}", json.getString("memo"));
        assertEquals("{a=1&b={2}}", json.getString("result"));

        Map<String, String> raw = new HashMap<>();
        raw.put("resultStatus", "{9000}");
        raw.put("result", "success=true&auth_code=x");
        raw.put("memo", "{}");
        AuthResult result = new AuthResult(raw, true);
        assertEquals("9000", result.getResultStatus());
        assertEquals("success=true&auth_code=x", result.getResult());
        assertEquals("", result.getMemo());
    }
}
