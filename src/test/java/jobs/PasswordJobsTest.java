/*
 * Runs the module's password and door-history jobs end to end through Host, which calls a module
 * method with JSON params and collects all of its replies. Each test starts from a lock bound in
 * setUp and acts either through the module or directly on host.lock. It then checks the lock, the
 * local files read back through DeviceInfoManager, and host.server. Staged jobs send replies with
 * delete false before a final one with delete true, so most checks read only the last reply.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.manager.DeviceInfoManager;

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

/** Issue 12: password and door history jobs on a bound lock, through the module as the host calls them. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {

    private static final String UUID = "5a1f0c3e9b7d42e8a6c01b2d3e4f5a6b";
    /**
     * Base time of the history records: record i is placed at T0 + i * 60000, one minute apart.
     */
    private static final long T0 = 1765000000000L;

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(Map.of());
        call("YDBleApi", "setAccessToken", "token", "tok-alice-7f3a9c1e");
        host.call("YDBleApi", "initialize", new JSONObject().put("uuid", UUID), 1000);
        assertEquals(0, call("YDBleApi", "bindLock2User").getJSONObject("ret").getInt("errcode"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The call's last reply; params are name, value pairs after the uuid. */
    private JSONObject call(String module, String method, Object... nameValues) throws Exception {
        JSONObject params = new JSONObject().put("uuid", UUID);
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put((String) nameValues[i], nameValues[i + 1]);
        }
        List<JSONObject> replies = host.call(module, method, params, 60000);
        return replies.get(replies.size() - 1);
    }

    /**
     * Null when the server holds no password with that id, which the forced delete relies on.
     */
    private JSONObject serverPassword(int id) {
        return host.server.passwords(UUID).stream().filter(p -> p.optInt("id") == id).findFirst().orElse(null);
    }

    @Test
    public void writesPasswordAndGetsRefusalOfDuplicate() throws Exception {
        String pwdInfo = "{\"name\":\"guest\",\"password\":\"246810\",\"permission\":{\"status\":1}}";
        // Disconnecting first makes the write go through the connect stage, so there is a stage
        // reply before the final one.
        host.call("YDBleManager", "disconnect", new JSONObject(), 2000);
        List<JSONObject> replies = host.call("YDBleApi", "writePassword2Lock", new JSONObject().put("uuid", UUID).put("pwdInfo", pwdInfo), 60000);
        // the connect stage keeps the JS callback for the final result
        assertEquals(6002, replies.get(0).getJSONObject("ret").getInt("errcode"));
        assertFalse(replies.get(0).getBoolean("delete"));
        JSONObject reply = replies.get(replies.size() - 1);
        assertTrue(reply.getBoolean("success") && reply.getBoolean("delete"));
        assertEquals(0, reply.getJSONObject("ret").getInt("errcode"));
        // The lock's first password is taken as the one written; its id must match the local file
        // and the server.
        LockPasswordInfo onLock = host.lock.getPasswords().iterator().next();
        assertEquals("246810", onLock.getPassword());
        List<LockPasswordInfo> local = DeviceInfoManager.getInstance(host.activity).syncPwdFromFile(UUID);
        assertEquals(onLock.getId(), local.get(0).getId());
        assertEquals("guest", serverPassword(onLock.getId()).getString("name"));

        reply = call("YDBleApi", "writePassword2Lock", "pwdInfo", pwdInfo);
        assertFalse(reply.getBoolean("success"));
        assertEquals(1005, reply.getJSONObject("ret").getInt("errcode"));
        assertEquals(1, host.lock.getPasswords().size());
    }

    @Test
    public void uploadsAndDeletesPasswords() throws Exception {
        int first = host.lock.addPassword("111111");
        int second = host.lock.addPassword("222222");
        assertEquals(0, call("YDBleApi", "updatePasswords2Server").getJSONObject("ret").getInt("errcode"));
        assertEquals("222222", serverPassword(second).getString("password"));

        // Without force the server keeps the entry with pwd_state 0; with force it is removed.
        // Both deletes take the password off the lock.
        assertTrue(call("YDBleApi", "delPasswordOfLock", "pwdId", first, "force", false).getBoolean("success"));
        assertEquals(0, serverPassword(first).getInt("pwd_state"));
        assertTrue(call("YDBleApi", "delPasswordOfLock", "pwdId", second, "force", true).getBoolean("success"));
        assertNull(serverPassword(second));
        assertTrue(host.lock.getPasswords().isEmpty());

        // The lock is empty by now, so id 9 matches nothing and the delete is refused with 1004.
        JSONObject refused = call("YDBleApi", "delPasswordOfLock", "pwdId", 9, "force", false);
        assertFalse(refused.getBoolean("success"));
        assertEquals(1004, refused.getJSONObject("ret").getInt("errcode"));
    }

    @Test
    public void getsPasswordsFromServerAfterReadingTheLock() throws Exception {
        int id = host.lock.addPassword("135790");
        // The password was only on the lock, so finding it with pwd_state 1 shows the job read the
        // lock and uploaded before fetching. The list sits one array deep in result.
        JSONArray result = call("YDBleManager", "getPasswordsFromServer").getJSONObject("ret").getJSONArray("result");
        assertEquals(id, result.getJSONArray(0).getJSONObject(0).getInt("id"));
        assertEquals(1, result.getJSONArray(0).getJSONObject(0).getInt("pwd_state"));
    }

    @Test
    public void syncsEmptyLockHistory() throws Exception {
        List<JSONObject> replies = host.call("YDBleApi", "getOpenDoorHistoryFromServer",
                new JSONObject().put("uuid", UUID).put("endTime", 0).put("offset", 0).put("limit", 20), 60000);
        // Every reply but the last is a stage report that keeps the callback; with a single reply
        // the loop checks nothing.
        for (JSONObject stage : replies.subList(0, replies.size() - 1)) {
            assertTrue(stage.getJSONObject("ret").has("stage") && !stage.getBoolean("delete"));
        }
        JSONObject ret = replies.get(replies.size() - 1).getJSONObject("ret");
        assertEquals(0, ret.getInt("errcode"));
        assertEquals(0, ret.getJSONArray("list").length());
        assertTrue(host.server.history(UUID).isEmpty());
    }

    @Test
    public void syncsHistoryInTwoBatchesAndDeletesItFromTheLock() throws Exception {
        // Type cycles through 1..5 and id is the index: record 12 has time T0 + 720000, type 3, id
        // 12.
        for (int i = 0; i < 45; i++) {
            host.lock.addHistory(T0 + i * 60000L, 1 + i % 5, i);
        }
        assertEquals(0, call("YDBleApi", "uploadOpenDoorHistory2Server").getJSONObject("ret").getInt("errcode"));
        assertEquals(45, host.server.history(UUID).size());
        assertEquals(45, DeviceInfoManager.getInstance(host.activity).syncHistoryFromFile(UUID).size());

        // Record 45, one minute after the newest uploaded one, so it heads the newest-first page
        // below.
        host.lock.addHistory(T0 + 45 * 60000L, 4, 7);
        JSONObject reply = call("YDBleApi", "getOpenDoorHistoryFromServer", "endTime", 0, "offset", 0, "limit", 20);
        // only the record the server lacked is uploaded
        String uploaded = null;
        // Each match overwrites uploaded, so the last upload log wins; with no match uploaded
        // stays null and the test fails at new JSONArray.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YDBleManager")) {
            uploaded = item.msg.startsWith("上传的历史记录数据：") ? item.msg.substring("上传的历史记录数据：".length()) : uploaded;
        }
        assertEquals(1, new JSONArray(uploaded).length());
        JSONArray page = reply.getJSONObject("ret").getJSONArray("list");
        // Newest first: of 46 records the page of 20 runs from record 45 down to record 26.
        assertEquals(20, page.length());
        assertEquals(T0 + 45 * 60000L, page.getJSONObject(0).getLong("time"));
        assertEquals(4, page.getJSONObject(0).getInt("type"));
        assertEquals(7, page.getJSONObject(0).getInt("id"));
        // the lock drops what the server held when this sync began
        assertEquals(T0 + 44 * 60000L, host.lock.getHistoryDeletedUpTo());
        assertEquals(1, host.lock.getHistory().size());
        assertEquals(46, DeviceInfoManager.getInstance(host.activity).syncHistoryFromFile(UUID).size());

        // a page that ends at the given end time
        reply = call("YDBleApi", "getOpenDoorHistoryFromServer", "endTime", T0 + 10 * 60000L, "offset", 0, "limit", 20);
        assertEquals(T0 + 10 * 60000L, reply.getJSONObject("ret").getJSONArray("list").getJSONObject(0).getLong("time"));
    }
}
