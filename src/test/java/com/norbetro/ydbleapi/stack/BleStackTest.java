package com.norbetro.ydbleapi.stack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.YDPermission;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BleStackTest {

    private static final String UUID = "5a1f0c3e9b7d42e8a6c01b2d3e4f5a6b";
    private static final String KEY = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";

    /** Feeds a frame as 20-byte notifications: nothing comes out before the last one. */
    private static BleMessage receive(byte[] frame) {
        BleStack.mBuffer = null;
        for (int i = 0; i + 20 < frame.length; i += 20) {
            assertNull(BleStack.parse(Arrays.copyOfRange(frame, i, i + 20)));
        }
        return BleStack.parse(Arrays.copyOfRange(frame, (frame.length - 1) / 20 * 20, frame.length));
    }

    private static HashMap<Integer, byte[]> open(BleMessage msg) {
        BleCmdEncryptRet cmd = (BleCmdEncryptRet) msg;
        return StackL2.decryptData(cmd.encryptData, UUID.substring(10), cmd.timeStamp, KEY);
    }

    @Test
    public void appFramesComeBackWithSeqIdTypeAndOptions() {
        byte[] ack = BleStack.constructAck(4660, false);
        BleMessage msg = receive(ack);
        assertEquals(1, msg.msgType);
        assertEquals(4660, msg.seqId);
        assertEquals(1, msg.errorCode);

        byte[] rsp = BleStack.constructRemoteRsp(UUID, KEY, 7, 0);
        msg = receive(rsp);
        assertEquals(BytesUtilsBE.getShort(rsp[6], rsp[7]), msg.seqId);
        assertEquals(7, BytesUtilsBE.byteInt(open(msg).get(BleStack.KEY_CMD_ID)));

        assertEquals(BleStack.CMD_GET_UUID, ((BleCommand) receive(BleStack.constructGetUuid())).cmdid);
        assertEquals(1, ((BleCommand) receive(BleStack.constructRequestConfig(1))).lockInfoType);
        HashMap<Integer, byte[]> options = new HashMap<>();
        options.put(110, BytesUtilsBE.hexString2Bytes(KEY));
        BleCmdEncryptRet token = (BleCmdEncryptRet) receive(BleStack.constructCheckToken(33, options));
        assertArrayEquals(options.get(110), StackL2.parseMap(token.encryptData).get(110));
        assertEquals(UUID, new String(StackL2.parseMap(((BleCmdEncryptRet) receive(BleStack.constructSendUuid(UUID, KEY)))
                .encryptData).get(BleStack.KEY_UUID)));

        msg = receive(BleStack.constructSetDeviceStatus(UUID, KEY, 34, options));
        assertEquals(34, ((BleCommand) msg).lockInfoType);
        assertArrayEquals(options.get(110), open(msg).get(110));
        assertEquals(1500000000L, java.nio.ByteBuffer.wrap(open(receive(BleStack.constructGetUtcTime(UUID, KEY, 1500000000L)))
                .get(BleStack.KEY_UTC_TIME)).getLong());
        assertEquals(Arrays.asList(3, 9), StackL2.parsePwdIdList(open(receive(
                BleStack.constructSyncBleKeyIdListService(Arrays.asList(3, 9), UUID, KEY))).get(164)));
        assertEquals(Arrays.asList(12), StackL2.parsePwdIdList(open(receive(BleStack.constructPwdDeleteService(12, UUID, KEY))).get(68)));

        LockPasswordInfo pwd = new LockPasswordInfo();
        YDPermission permission = new YDPermission();
        permission.setStatus(2);
        permission.setEnd(1900000000000L);
        pwd.setPermission(permission);
        pwd.setPassword("20481632");
        LockPasswordInfo back = StackL2.parsePwdList(open(receive(BleStack.constructOwnerPwdAddService(pwd, UUID, KEY))).get(71)).get(0);
        assertEquals("20481632", back.getPassword());
        assertEquals(1900000000000L, back.getPermission().getEnd());

        BleKeyInfo bleKey = new BleKeyInfo();
        bleKey.setId(5);
        bleKey.setToken("a1b2c3d4e5f60718293a4b5c6d7e8f90");
        bleKey.setAesSecret(KEY);
        bleKey.setAesCounterPrefix("1a2b3c4d");
        assertEquals(bleKey.getToken(), new String(open(receive(BleStack.constructBLEAddService(bleKey, UUID, KEY))).get(BleStack.KEY_TOKEN)));

        BleCmdEncryptRet unlock = (BleCmdEncryptRet) receive(BleStack.constructUnlock(bleKey, -60, 1));
        assertNotNull(StackL2.decryptData(unlock.encryptData, "1a2b3c4d", unlock.timeStamp, KEY));
        assertNull(StackL2.decryptData(unlock.encryptData, "1a2b3c4d", unlock.timeStamp, "ffffffffffffffffffffffffffffffff"));
        bleKey.setAesCounterPrefix(null);
        assertNull(BleStack.constructUnlock(bleKey, -60, 1));
    }

    @Test
    public void lockFramesParseToTheirCommandClasses() {
        assertEquals(3, ((BleCmdUnlockRet) receive(BleStack.constructCommand(4, 0, 3, 0, new byte[0]))).errorCode);
        assertEquals(UUID, ((BleCmdUuidRet) receive(BleStack.constructCommand(5, 0, 0, 0, UUID.getBytes()))).uuid);
        assertEquals(1, ((BleCmdSendUuidRet) receive(BleStack.constructCommand(129, 1, 1, 0, new byte[0]))).errorCode);
        assertEquals(50, ((BleCmdSignErrorRet) receive(BleStack.constructCommand(161, 0, 50, 0, new byte[0]))).errorCode);

        HashMap<Integer, byte[]> config = new HashMap<>();
        for (int key : new int[]{BleStack.KEY_SN, BleStack.KEY_MAC, BleStack.KEY_MODEL, 46, 51, 52, 53}) {
            config.put(key, ("v" + key).getBytes());
        }
        config.put(BleStack.KEY_HAS_SUPER, new byte[]{1});
        config.put(BleStack.KEY_FACTORY_STATE, new byte[]{1});
        BleCmdRequestConfigRet info = (BleCmdRequestConfigRet) receive(BleStack.constructCommand(129, 2, 0, 0, StackL2.buildMap(config)));
        assertEquals("v2", info.device_mac);
        assertEquals("v52", info.app_version);
        assertEquals(1, info.factory_state);

        OpenDoorHistoryInfo record = new OpenDoorHistoryInfo();
        record.setTime(1500000000000L);
        record.setType(2);
        record.setId(5);
        HashMap<Integer, byte[]> data = new HashMap<>();
        data.put(113, StackL2.buildHistoryList(Arrays.asList(record, record)));
        data.put(16, new byte[]{77});
        BleMessage post = receive(BleStack.constructCommand(134, 0, 0, 1500000000L, StackL2.encryptData(data, UUID.substring(10), 1500000000L, KEY)));
        assertTrue(post instanceof BleCmdPostDeviceRet);
        List<OpenDoorHistoryInfo> records = StackL2.parseHistoryList2(open(post).get(113));
        assertEquals(2, records.size());
        assertEquals(1500000000000L, records.get(1).getTime());
        assertEquals(77, new BleCmdBatteryRet(post.seqId, open(post)).battery);
        assertEquals(139, ((BleCmdEncryptRet) receive(BleStack.constructCommand(139, 0, 0, 1, new byte[12]))).cmdid);
    }

    @Test
    public void badCheckAndWrongKeyGiveNull() {
        byte[] frame = BleStack.constructSetDeviceStatus(UUID, KEY, 3, new HashMap<>());
        BleCmdEncryptRet cmd = (BleCmdEncryptRet) receive(frame);
        assertNull(StackL2.decryptData(cmd.encryptData, UUID.substring(10), cmd.timeStamp, "0f1e2d3c4b5a69788796a5b4c3d2e1f1"));
        assertNull(StackL2.decryptData(cmd.encryptData, UUID.substring(11), cmd.timeStamp, KEY));
        assertNotNull(open(cmd));

        frame[frame.length - 1] ^= 1;
        assertNull(receive(frame));
        assertNull(BleStack.mBuffer);
        assertNull(BleStack.parse(new byte[]{0x11, 0x22, 0x33}));
    }
}
