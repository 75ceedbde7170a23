/*
 * Tests firmware update and the pay module through Host. updateFirmware sets a token, initializes,
 * binds the lock and sets the versions the lock reports, then starts the update with a zip path.
 * The update's replies include stage reports before the final one. The pay tests build Host with
 * chosen secureValues. They check that config values win over the secure ones and what pay,
 * payOrder, auth and authDirect answer here. Each test builds its own Host because its secure
 * values differ.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FirmwarePayJobsTest {

    private static final String UUID = "5a1f0c3e9b7d42e8a6c01b2d3e4f5a6b";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Assumes the call gives at least one reply; an empty list throws IndexOutOfBoundsException.
     */
    private JSONObject last(String module, String method, JSONObject params) throws Exception {
        List<JSONObject> replies = host.call(module, method, params, 60000);
        return replies.get(replies.size() - 1);
    }

    private List<JSONObject> updateFirmware(String path) throws Exception {
        host.call("YDBleApi", "setAccessToken", new JSONObject().put("token", "tok-alice-7f3a9c1e"), 2000);
        host.call("YDBleApi", "initialize", new JSONObject().put("uuid", UUID), 2000);
        assertEquals(0, last("YDBleApi", "bindLock2User", new JSONObject().put("uuid", UUID)).getJSONObject("ret").getInt("errcode"));
        // The argument order matches the assertions below: protocol, hardware, app, zigbee.
        host.lock.setFirmwareVersions("2.0", "HW-2.0", "1.1.0", "1.0");
        return host.call("YDBleApi", "updateFirmware", new JSONObject().put("uuid", UUID).put("path", path), 60000);
    }

    @Test
    public void updateFirmwareSendsTheZipThenUploadsTheNewVersions() throws Exception {
        File zip = tmp.newFile("fw.zip");
        // A zip with one 10000-byte entry named app.bin, which is enough for the update to report
        // stage 100.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(new byte[10000]);
        }
        host = new Host(new HashMap<String, String>());
        List<JSONObject> replies = updateFirmware(zip.getPath());
        assertTrue(replies.size() > 2);
        // The second-to-last reply is the stage 100 report, and the last is the final success
        // holding only errcode 0.
        assertEquals(100, replies.get(replies.size() - 2).getJSONObject("ret").getInt("stage"));
        assertEquals("{\"errcode\":0}", replies.get(replies.size() - 1).get("ret").toString());
        // the lock's firmware is read after the update, and the next call still gets its answer
        assertEquals(0, last("YDBleApi", "openLock", new JSONObject().put("uuid", UUID)).getJSONObject("ret").getInt("errcode"));
        // The versions the lock reports after the update are uploaded to the server. The openLock
        // call above also gives the SDK's follow-up steps time to finish.
        JSONObject versions = host.server.lock(UUID).versions;
        assertEquals("1.1.0", versions.getString("app_version"));
        assertEquals("HW-2.0", versions.getString("hardware_version"));
        assertEquals("2.0", versions.getString("protocol_version"));
        assertEquals("1.0", versions.getString("zigbee_version"));
    }

    @Test
    public void updateFirmwareWithAMissingFileEndsInTheDfuError() throws Exception {
        host = new Host(new HashMap<String, String>());
        List<JSONObject> replies = updateFirmware(new File(tmp.getRoot(), "none.zip").getPath());
        JSONObject reply = replies.get(replies.size() - 1);
        assertFalse(reply.getBoolean("success"));
        // A missing file must end in an error reply with errcode 0x1001.
        assertEquals(0x1001, reply.getJSONObject("ret").getInt("errcode"));
    }

    /**
     * A fresh 1024-bit RSA private key, PKCS#8-encoded and then Base64-encoded, for the rsaPriKey
     * values.
     */
    private static String newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
    }

    @Test
    public void configTakesGivenValuesOverSecureOnesAndPaySignsWithThem() throws Exception {
        // The secure rsaPriKey is not a valid key, so pay reaches a result code only if the key
        // given to config replaces it.
        host = new Host(Map.of("aliPayPlus_appId", "2021000000000001", "aliPayPlus_rsaPriKey", "not-a-key"));
        assertTrue(last("UzAliPayPlus", "config", new JSONObject().put("rsaPriKey", newKey())).getBoolean("success"));
        JSONObject pay = last("UzAliPayPlus", "pay", new JSONObject().put("subject", "门锁年费").put("body", "云服务一年")
                .put("amount", "99.00").put("tradeNO", "T20261215001"));
        // The test expects code 6001 from pay and 4000 from payOrder in this environment.
        assertEquals("6001", pay.getJSONObject("ret").getString("code"));
        JSONObject order = last("UzAliPayPlus", "payOrder", new JSONObject().put("orderInfo", "app_id=2021000000000001&biz_content=x"));
        assertEquals("4000", order.getJSONObject("ret").getString("code"));
    }

    @Test
    public void configWithoutAnyValueFails() throws Exception {
        host = new Host(new HashMap<String, String>());
        JSONObject reply = last("UzAliPayPlus", "config", new JSONObject());
        // Neither success nor ret.status may be true, and err.code must be 1.
        assertFalse(reply.getBoolean("success") || reply.getJSONObject("ret").getBoolean("status"));
        assertEquals(1, reply.getJSONObject("err").getInt("code"));
    }

    @Test
    public void authAndAuthDirectAnswerNotSignedIn() throws Exception {
        // Only secure values are given and config is never called, so auth and authDirect run
        // without it.
        host = new Host(Map.of("aliPayPlus_partner", "2088000000000001", "aliPayPlus_rsaPriKey", newKey()));
        JSONObject auth = last("UzAliPayPlus", "auth", new JSONObject().put("appId", "2021000000000001").put("targetId", "t1"))
                .getJSONObject("ret");
        assertEquals("6001", auth.getString("resultStatus"));
        assertEquals("", auth.getString("result"));
        JSONObject direct = last("UzAliPayPlus", "authDirect", new JSONObject().put("authInfoStr", "app_id=2021000000000001&sign=x"))
                .getJSONObject("ret");
        assertEquals("6001", direct.getString("resultStatus"));
        assertEquals("", direct.getString("result"));
        assertEquals("用户中途取消", direct.getString("memo"));
    }
}
