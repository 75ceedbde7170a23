/*
 * Covers binding, matching, opening, connecting, battery and key-list jobs against CloudServer and
 * LockDevice. setUp signs in with ALICE's token and initializes, so each test starts with the
 * manager's keys loaded. Matched lock addresses are stored per phone in files named
 * phone_uuid_addr. The tests read these files through FileUtils, or empty them to stand for a
 * phone that never matched. Clearing lockInRange stops the lock advertising, to reach the
 * no-device paths.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import standin.CloudServer;
import standin.LockDevice;

/** Issue 11: binding, matching, opening and connecting to the lock, through the module as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    private static final String UUID = "5a1f0c3e9b7d42e8a6c01b2d3e4f5a6b";
    private static final String ALICE_ADDRESSES = "13800000001_uuid_addr";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(Map.of());
        login("tok-alice-7f3a9c1e");
        host.call("YDBleApi", "initialize", new JSONObject().put("uuid", UUID), 1000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void login(String token) throws Exception {
        host.call("YDBleApi", "setAccessToken", new JSONObject().put("token", token), 5000);
    }

    /** The method's last reply: {"success", "ret", "err"}; params are name, value pairs after the uuid. */
    private JSONObject call(String module, String method, long boundMs, Object... nameValues) throws Exception {
        // The uuid is put first, so passing "uuid" again in nameValues overrides it, as the
        // wrong-uuid open does.
        JSONObject params = new JSONObject().put("uuid", UUID);
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put((String) nameValues[i], nameValues[i + 1]);
        }
        JSONObject last = null;
        for (JSONObject reply : host.call(module, method, params, boundMs)) {
            // Keeps the last reply whose call name matches. Late replies from other calls that
            // Host returns in the same slice are skipped.
            last = method.equals(reply.getString("call")) ? reply : last;
        }
        return last;
    }

    private int errcode(String method, Object... nameValues) throws Exception {
        return call("YDBleApi", method, 60000, nameValues).getJSONObject("ret").getInt("errcode");
    }

    /**
     * Reads the uuid-to-address map stored for one phone and returns the entry for UUID, or null
     * if there is none.
     */
    private String address(String file) {
        return FileUtils.syncHashMapFromFile(host.activity, file).get(UUID);
    }

    private List<Integer> lockKeyIds() {
        return host.lock.getKeys().stream().map(BleKeyInfo::getId).toList();
    }

    @Test
    public void bindsLockThenMatchesItAtOnce() throws Exception {
        host.lock.setBattery(57);
        assertEquals(0, errcode("bindLock2User"));
        CloudServer.Lock lock = host.server.lock(UUID);
        assertEquals(UUID, host.lock.getUuid());
        assertTrue(lock.bound && "alice".equals(lock.owner) && lock.battery == 57);
        assertEquals(List.of(host.server.keys(UUID).get(0).id), lockKeyIds());
        // Binding puts the key on the lock and counts one use on the server.
        assertEquals(1, host.server.keys(UUID).get(0).used);
        assertEquals(LockDevice.DEFAULT_ADDRESS, address(ALICE_ADDRESSES));
        // a key sent to bob leaves alice's phone as the one whose matched locks are looked up
        assertEquals(0, errcode("sendBleKey2User", "phoneNum", "13800000002", "keyName", "bob",
                "permission", new JSONObject().put("status", 1).put("begin", 0).put("end", 0)));
        // matchLock still returns 0 with the lock silent, so matching right after binding must not
        // need a new scan.
        host.lockInRange = false;
        assertEquals(0, errcode("matchLock"));
    }

    @Test
    public void matchesLockBoundOnServerByItsUuid() throws Exception {
        errcode("bindLock2User");
        login("tok-bob-2d8e4b60");
        // BOB's phone has no stored address. matchLock finds the server-bound lock by its uuid and
        // stores the address under BOB's phone file.
        assertEquals(0, errcode("matchLock"));
        assertEquals(LockDevice.DEFAULT_ADDRESS, address("13800000002_uuid_addr"));
    }

    @Test
    public void silentBindThenOpenSendsTheKeyFirst() throws Exception {
        // matchLock on a factory lock binds it without putting a key on it. The first openLock
        // then sends the key before opening.
        assertEquals(0, errcode("matchLock"));
        assertTrue(host.server.lock(UUID).bound && UUID.equals(host.lock.getUuid()));
        assertEquals(LockDevice.DEFAULT_ADDRESS, address(ALICE_ADDRESSES));
        assertTrue(host.lock.getKeys().isEmpty());
        assertEquals(0, errcode("openLock"));
        assertEquals(List.of(host.server.keys(UUID).get(0).id), lockKeyIds());
        assertEquals(1, host.server.keys(UUID).get(0).used);
        assertEquals(2, host.lock.getHistory().get(0).getType());
    }

    @Test
    public void opensWithAndWithoutStoredAddressAndFailsOnWrongUuidOrRefusedKey() throws Exception {
        errcode("bindLock2User");
        // a phone that never matched the lock
        FileUtils.syncHashMapToFile(host.activity, new HashMap<String, String>(), ALICE_ADDRESSES);
        assertEquals(0, errcode("openLock"));
        assertEquals(LockDevice.DEFAULT_ADDRESS, address(ALICE_ADDRESSES));
        assertEquals(0, errcode("openLock"));
        call("YDBleManager", "disconnect", 2000);
        assertEquals(0, errcode("openLock"));
        // Three successful opens leave three history records; the two failures below add none.
        assertEquals(3, host.lock.getHistory().size());
        // Another uuid replaces the default, and the test expects code 5019.
        assertEquals(5019, errcode("openLock", "uuid", "0123456789abcdef0123456789abcdef"));
        // With its keys cleared the lock refuses the key, and the test expects code 5003.
        host.lock.getKeys().clear();
        assertEquals(5003, errcode("openLock"));
        assertEquals(3, host.lock.getHistory().size());
    }

    @Test
    public void connectsSetsLongLinkAndDisconnects() throws Exception {
        errcode("bindLock2User");
        call("YDBleManager", "disconnect", 2000);
        assertEquals(0, errcode("connectLock"));
        // The first reply of the disconnect call belongs to connectLock: dropping the link ends
        // that call with errcode 6003.
        JSONObject dropped = host.call("YDBleManager", "disconnect", new JSONObject(), 2000).get(0);
        assertEquals("connectLock", dropped.getString("call"));
        assertEquals(6003, dropped.getJSONObject("ret").getInt("errcode"));
        assertEquals(0, errcode("setLongLinkModel"));
        assertTrue(host.lock.isLongLink());
    }

    @Test
    public void reportsBatteryAndSyncsKeyIdList() throws Exception {
        errcode("bindLock2User");
        host.lock.setBattery(42);
        // The battery level comes back as a string in info and is also uploaded to the server.
        JSONObject battery = call("YDBleApi", "getBatteryInfo", 60000);
        assertEquals("42", battery.getJSONObject("ret").getString("info"));
        assertEquals(42, host.server.lock(UUID).battery);
        // A list holding only 9 empties both the lock's keys and the server's bleIds, and the
        // server key's used count goes from 1 to 2.
        assertEquals(0, errcode("updateBleKeyListOfLock", "list", new JSONArray().put(9)));
        assertTrue(host.lock.getKeys().isEmpty());
        assertTrue(host.server.lock(UUID).bleIds.isEmpty());
        assertEquals(2, host.server.keys(UUID).get(0).used);
        // a phone that never matched the lock gets an answer too
        FileUtils.syncHashMapToFile(host.activity, new HashMap<String, String>(), ALICE_ADDRESSES);
        assertEquals(Constants.YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND, errcode("getBatteryInfo"));
    }

    @Test
    public void keyThatDoesNotDecryptIsAnErrorNotAKey() throws Exception {
        errcode("bindLock2User");
        // bob's initialize leaves the manager with bob's encrypt key while alice signs in again
        login("tok-bob-2d8e4b60");
        host.call("YDBleApi", "initialize", new JSONObject().put("uuid", UUID), 1000);
        login("tok-alice-7f3a9c1e");
        // The server's key cannot be decrypted with BOB's encrypt key, so openLock ends with the
        // common error and nothing reaches the lock's history.
        JSONObject reply = call("YDBleApi", "openLock", 60000);
        assertEquals(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, reply.getJSONObject("ret").getInt("errcode"));
        assertEquals("钥匙解密失败", reply.getJSONObject("err").getString("errMsg"));
        assertTrue(host.lock.getHistory().isEmpty());
    }

    @Test
    public void failsWithNoLockInRangeOrWrongUuid() throws Exception {
        host.lockInRange = false;
        // A bound of 35000 lets the search run out. The failure is also logged to the server as
        // its first connection log.
        JSONObject none = call("YDBleApi", "openLock", 35000);
        assertFalse(none.getBoolean("success"));
        assertEquals(-1, none.getJSONObject("ret").getInt("errcode"));
        assertEquals("未找到设备", host.server.connectionLogs().get(0).get("error_log"));
        host.lockInRange = true;
        // bound on the server, while the lock in range is still a factory lock without uuid
        host.server.lock(UUID).bound = true;
        // The lock in range has no uuid matching the bound UUID, and the test expects code 5019.
        assertEquals(5019, errcode("matchLock"));
    }
}
