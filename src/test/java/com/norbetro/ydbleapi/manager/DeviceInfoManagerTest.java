package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {

    private static final String UUID = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void addressOnlyForMatchedLock() {
        HashMap<String, String> addrs = new HashMap<String, String>();
        addrs.put(UUID, "C4:7F:51:00:00:01");
        FileUtils.syncHashMapToFile(mContext, addrs, "13800000000_uuid_addr");

        DeviceInfoManager store = DeviceInfoManager.getInstance(mContext);
        assertEquals("C4:7F:51:00:00:01", store.getAddressByUuid(UUID, "13800000000"));
        assertNull(store.getAddressByUuid("ffffffffffffffffffffffffffffffff", "13800000000"));
    }

    @Test
    public void keysPasswordsAndHistoryOutliveTheInstance() {
        DeviceInfoManager store = DeviceInfoManager.getInstance(mContext);
        BleKeyInfo key = new BleKeyInfo();
        key.setUuid(UUID);
        key.setToken("00112233445566778899aabbccddeeff");
        store.addBleKey(key);
        LockPasswordInfo pwd = new LockPasswordInfo();
        pwd.setId(7);
        pwd.setPassword("123456");
        store.addPwd(UUID, pwd);
        ArrayList<OpenDoorHistoryInfo> history = new ArrayList<OpenDoorHistoryInfo>();
        for (long time : new long[]{1000L, 3000L, 2000L}) {
            OpenDoorHistoryInfo h = new OpenDoorHistoryInfo();
            h.setTime(time);
            history.add(h);
        }
        store.syncHistoryToFile(history, UUID);

        DeviceInfoManager again = DeviceInfoManager.getInstance(mContext);
        assertEquals("00112233445566778899aabbccddeeff", again.getBleKey(UUID).getToken());
        assertEquals("123456", again.syncPwdFromFile(UUID).get(0).getPassword());
        ArrayList<OpenDoorHistoryInfo> read = again.syncHistoryFromFile(UUID);
        assertEquals(3000L, read.get(0).getTime());
        assertEquals(1000L, read.get(2).getTime());
        assertNull(again.getBleKey("ffffffffffffffffffffffffffffffff"));
        assertTrue(again.syncHistoryFromFile("ffffffffffffffffffffffffffffffff").isEmpty());
    }
}
