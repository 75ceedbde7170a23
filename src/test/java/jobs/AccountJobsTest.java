/*
 * Runs account, key and password jobs of YDBleApi and YDBleManager through Host against
 * CloudServer, then checks both the replies and the server's and lock's state. Each test gets a
 * new Host whose server lock UUID starts bound to owner alice with a fixed trans secret.
 * initialize gives no reply, so the helper waits for one more trans-key line in the YDBleManager
 * log. Tests that switch tokens initialize again, so the manager's keys match the current user
 * before lock jobs run.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.util.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import host.Host;
import standin.CloudServer;

/** Issue 10: account, key and server jobs through the module as the host calls them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String UUID = "5a1f0c3e9b7d42e8a6c01b2d3e4f5a6b";
    private static final String ALICE = "tok-alice-7f3a9c1e";
    private static final String BOB = "tok-bob-2d8e4b60";
    private static final String BOB_PHONE = "13800000002";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(Map.of());
        CloudServer.Lock lock = host.server.lock(UUID);
        lock.owner = "alice";
        lock.bound = true;
        lock.transSecret = "0123456789abcdef0123456789abcdef";
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Takes name, value pairs in order, so an odd count throws ArrayIndexOutOfBoundsException.
     * Returns only the call's last reply, or null when none came within boundMs.
     */
    private JSONObject call(String module, String method, long boundMs, Object... nameValues) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put((String) nameValues[i], nameValues[i + 1]);
        }
        List<JSONObject> replies = host.call(module, method, params, boundMs);
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    private JSONObject api(String method, Object... nameValues) throws Exception {
        return call("YDBleApi", method, 60000, nameValues);
    }

    /** initialize never replies: wait until the trans key has come. */
    private String initialize() throws Exception {
        // Counts the trans-key log lines before the call, so a line left by an earlier initialize
        // is not taken for this one.
        int seen = transKeysSet();
        assertNull(call("YDBleApi", "initialize", 0, "uuid", UUID));
        // Allows up to 300 turns of 100 ms, that is 30 s of looper time. On timeout the loop ends
        // quietly and the caller's assertions show the failure.
        for (int i = 0; i < 300 && transKeysSet() == seen; i++) {
            host.turn(100);
        }
        return log();
    }

    private static int transKeysSet() {
        // split with limit -1 keeps trailing empty pieces, so the piece count is the number of
        // occurrences plus one: two lines give 3.
        return log().split("服务器上获得的 transKey is set", -1).length;
    }

    private static String log() {
        return ShadowLog.getLogsForTag("YDBleManager").toString();
    }

    private String stored(String name) {
        return SPUtil.getInstance(host.activity).get(name, "");
    }

    @Test
    public void setAccessTokenKeepsTokenAndPhoneAndRejectsUnknownToken() throws Exception {
        // The server refuses an unknown token, and nothing is stored.
        JSONObject rejected = api("setAccessToken", "token", "tok-nobody");
        assertEquals(false, rejected.getBoolean("success"));
        assertEquals(CloudServer.ERR_TOKEN, rejected.getJSONObject("ret").getInt("errcode"));
        assertEquals("", stored("access_token"));

        assertEquals(0, api("setAccessToken", "token", ALICE).getJSONObject("ret").getInt("errcode"));
        assertEquals(ALICE, stored("access_token"));
        // The stored phone number comes from the server's answer for ALICE, since the request
        // carries only the token.
        assertEquals("13800000001", stored("phone_number"));
        assertEquals("13800000001", YDBleManager.getInstance().getPhoneNum());

        // a refused token does not replace the stored one for later requests
        assertFalse(api("setAccessToken", "token", "tok-nobody").getBoolean("success"));
        // The stored ALICE token is still sent after the refusal, so this server call succeeds.
        assertEquals(0, api("getBleKeyListFromServer", "uuid", UUID).getJSONObject("ret").getInt("errcode"));
    }

    @Test
    public void initializeAsFirstCallAfterRestartFetchesBothKeys() throws Exception {
        SPUtil.getInstance(host.activity).put("access_token", ALICE);
        // With an empty uuid, initialize returns YD_BLE_INITIALIZE_FAILED even though a token is
        // stored. Half a second later no encrypt key is set, yet the next initialize must still
        // fetch both keys.
        assertEquals(Constants.YD_BLE_INITIALIZE_FAILED, YDBleManager.getInstance().initialize(host.activity, ""));
        host.turn(500);
        assertNull(YDBleManager.getInstance().mEncryptKey);

        String log = initialize();
        assertTrue(log, log.contains("获取encryptkey成功") && log.contains("服务器上获得的 transKey is set"));
    }

    @Test
    public void keySentListedDeletedAndTakenOffTheLock() throws Exception {
        CloudServer.Lock lock = host.server.lock(UUID);
        // Reset to unbound, so bindLock2User below makes ALICE the owner and creates her key as
        // the first entry of keys(UUID).
        lock.bound = false;
        lock.owner = null;
        api("setAccessToken", "token", ALICE);
        call("YDBleApi", "initialize", 1000, "uuid", UUID);
        assertEquals(0, api("bindLock2User", "uuid", UUID).getJSONObject("ret").getInt("errcode"));
        int aliceKey = host.server.keys(UUID).get(0).id;
        // status, begin and end pass through unchanged: end 2000 is checked on the server's slave
        // record and again in the listed key.
        JSONObject permission = new JSONObject().put("status", 2).put("begin", 1000).put("end", 2000);
        JSONObject sent = api("sendBleKey2User", "uuid", UUID, "phoneNum", BOB_PHONE, "keyName", "Bob", "permission", permission);
        assertEquals(0, sent.getJSONObject("ret").getInt("errcode"));
        assertEquals(2000, host.server.slaves(UUID).get(0).permission.getLong("end"));
        assertEquals("bob", host.server.keys(UUID).get(1).user);

        JSONObject listed = api("getBleKeyListFromServer", "uuid", UUID).getJSONObject("ret");
        assertEquals(0, listed.getInt("errcode"));
        assertEquals("bob", listed.getJSONArray("list").getJSONObject(0).getString("username"));
        assertEquals(2000, listed.getJSONArray("list").getJSONObject(0).getJSONObject("permission").getLong("end"));
        JSONObject noPermission = api("sendBleKey2User", "uuid", UUID, "phoneNum", BOB_PHONE, "keyName", "Bob");
        assertEquals(CloudServer.ERR_PARAM, noPermission.getJSONObject("ret").getInt("errcode"));

        api("setAccessToken", "token", BOB);
        // A token switch needs a new initialize so the manager holds BOB's keys; after BOB's open,
        // the lock holds two keys.
        initialize();
        assertEquals(0, api("openLock", "uuid", UUID).getJSONObject("ret").getInt("errcode"));
        assertEquals(2, host.lock.getKeys().size());

        api("setAccessToken", "token", ALICE);
        initialize();
        // Deleting by phone number removes both the slave entry and BOB's key, leaving only
        // ALICE's key on the server.
        assertTrue(api("delBleKeyOfServer", "uuid", UUID, "userName", BOB_PHONE).getBoolean("success"));
        assertTrue(host.server.slaves(UUID).isEmpty() && host.server.keys(UUID).size() == 1);
        JSONObject unknown = api("delBleKeyOfServer", "uuid", UUID, "userName", "13899999999");
        assertEquals(CloudServer.ERR_USER, unknown.getJSONObject("ret").getInt("errcode"));
        // The list names the key ids the lock keeps, so afterwards only aliceKey remains on the
        // lock.
        JSONObject updated = api("updateBleKeyListOfLock", "uuid", UUID, "list", new JSONArray().put(aliceKey));
        assertEquals(0, updated.getJSONObject("ret").getInt("errcode"));
        assertEquals(List.of(aliceKey), host.lock.getKeys().stream().map(BleKeyInfo::getId).toList());

        api("setAccessToken", "token", BOB);
        initialize();
        // BOB's key is gone from both server and lock, so opening fails.
        assertFalse(api("openLock", "uuid", UUID).getBoolean("success"));
    }

    @Test
    public void managerKeyAndPasswordThenResetBleKey() throws Exception {
        api("setAccessToken", "token", ALICE);
        initialize();
        // YDBleManager replies wrap the callback's params in result. result[0] is the key, whose
        // token must equal the server's.
        JSONObject key = call("YDBleManager", "getBleKeyFromServer", 60000, "uuid", UUID)
                .getJSONObject("ret").getJSONArray("result").getJSONObject(0);
        String token = host.server.keys(UUID).get(0).token;
        assertEquals(token, key.getString("token"));

        // startTime is absent here, so it reaches sendNewPassword as 0.
        assertTrue(call("YDBleManager", "sendNewPassword", 60000, "uuid", UUID, "pwdType", 1, "name", "guest",
                "phoneNum", BOB_PHONE, "endTime", 2000L).getBoolean("success"));
        assertEquals("guest", host.server.passwords(UUID).get(0).getString("name"));

        JSONObject reset = api("resetBleKey", "uuid", UUID).getJSONObject("ret");
        assertEquals(0, reset.getInt("errcode"));
        assertEquals(UUID, reset.getJSONObject("deviceInfo").getString("uuid"));
        assertEquals("alice", reset.getJSONObject("deviceInfo").getString("owner"));
        // resetBleKey must replace the key's token on the server.
        assertNotEquals(token, host.server.keys(UUID).get(0).token);
    }

    @Test
    public void delAccessTokenLeavesLaterCallsUnsent() throws Exception {
        api("setAccessToken", "token", ALICE);
        // delAccessToken never replies, hence a bound of 0 and a null result. Once the token is
        // cleared, a server call gets no reply within 5 s.
        assertNull(call("YDBleApi", "delAccessToken", 0));
        assertEquals("", stored("access_token"));
        assertNull(call("YDBleApi", "getBleKeyListFromServer", 5000, "uuid", UUID));
    }
}
