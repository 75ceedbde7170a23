package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.stack.BleCmdEncryptRet;
import com.norbetro.ydbleapi.stack.BleMessage;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in of the smart lock (a device: it is not rebuilt). It lives on the Robolectric host and is reached only
 * through Robolectric's Bluetooth shadows: it answers LE scans when its owner gives it a turn ({@link #advertise()}),
 * accepts every GATT connection to its address with the UART service (6e400001, write 6e400002, notify 6e400003),
 * reads the frames the app writes with the project's protocol (com.norbetro.ydbleapi.stack, the same code on both
 * ends) and answers as the lock, in notifications of at most 20 bytes posted to the main looper.
 * State: uuid and trans secret once configured, the BLE keys it accepted, passwords, door history, battery,
 * firmware versions, long link, OTA mode (after the OTA-mode command it restarts into its boot loader, which
 * advertises as "YD" at a second address, the MAC's last byte plus one, until a GATT connection reaches it).
 */
public class LockDevice {

    public static final String DEFAULT_ADDRESS = "C0:FF:EE:00:00:01";

    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RSSI = -60;
    private static final int CMD_CHECK_TOKEN = 33;
    private static final int MAX_PACKET_RECORDS = 40;
    private static final byte[] NONE = new byte[0];

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final BluetoothDevice mOtaDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mUuid;
    private String mTransKey;
    private final Map<Integer, BleKeyInfo> mKeys = new TreeMap<Integer, BleKeyInfo>();
    private final Map<Integer, LockPasswordInfo> mPasswords = new TreeMap<Integer, LockPasswordInfo>();
    private final List<OpenDoorHistoryInfo> mHistory = new ArrayList<OpenDoorHistoryInfo>();
    private int mBattery = 80;
    private String[] mVersions = {"1.2", "HW-1.0", "1.0.3", "0.9"};
    private boolean mLongLink;
    private boolean mOtaMode;
    private long mHistoryDeletedUpTo;
    private int mNextPwdId = 1;
    private int mNextCmdId = 1;

    public LockDevice(BluetoothAdapter adapter, String address) {
        mAdapter = adapter;
        mDevice = adapter.getRemoteDevice(address);
        int last = Integer.parseInt(address.substring(15), 16);
        mOtaDevice = adapter.getRemoteDevice(address.substring(0, 15) + String.format("%02X", (last + 1) & 0xFF));
        shadowOf(mDevice).setName("DingDing");
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> accept(gatt, false));
        shadowOf(mOtaDevice).setName("YD");
        shadowOf(mOtaDevice).setGattConnectionInterceptor(gatt -> accept(gatt, true));
    }

    /** One advertisement to every scan running now: manufacturer data 000000 normal, d9d90a unconfigured, 15300a OTA. */
    public void advertise() {
        BluetoothDevice device = mOtaMode ? mOtaDevice : mDevice;
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        String mode = mOtaMode ? "15300a" : mUuid == null ? "d9d90a" : "000000";
        byte[] record = ByteBuffer.allocate(31).put(new byte[]{2, 0x01, 0x06})
                .put((byte) (name.length + 1)).put((byte) 0x09).put(name)
                .put((byte) 4).put((byte) 0xFF).put(BytesUtilsBE.hexString2Bytes(mode)).array();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
            callback.onLeScan(device, RSSI, record);
        }
    }

    /** A door opening that the lock records (time in ms, kept to the second; type 1 password ... 5 mechanical key). */
    public void addHistory(long time, int type, int id) {
        OpenDoorHistoryInfo record = new OpenDoorHistoryInfo();
        record.setTime(time / 1000 * 1000);
        record.setType(type);
        record.setId(id);
        mHistory.add(record);
        mHistory.sort(Comparator.comparingLong(OpenDoorHistoryInfo::getTime));
    }

    /** A password entered on the lock's keypad, valid without limit; returns its id. */
    public int addPassword(String password) {
        LockPasswordInfo pwd = new LockPasswordInfo();
        pwd.setPassword(password);
        pwd.setPermission(new YDPermission());
        return store(pwd);
    }

    public void setBattery(int battery) {
        mBattery = battery;
    }

    public void setFirmwareVersions(String protocol, String hardware, String app, String zigbee) {
        mVersions = new String[]{protocol, hardware, app, zigbee};
    }

    /** null while the lock is unconfigured */
    public String getUuid() {
        return mUuid;
    }

    /** The keys it holds, live: a test that removes one makes the app's copy of it unknown to the lock. */
    public Collection<BleKeyInfo> getKeys() {
        return mKeys.values();
    }

    public Collection<LockPasswordInfo> getPasswords() {
        return mPasswords.values();
    }

    public List<OpenDoorHistoryInfo> getHistory() {
        return mHistory;
    }

    /** ms; records up to this time were deleted by the app (0: none) */
    public long getHistoryDeletedUpTo() {
        return mHistoryDeletedUpTo;
    }

    public boolean isLongLink() {
        return mLongLink;
    }

    private void accept(BluetoothGatt gatt, boolean ota) {
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        shadow.setGattCallback(new Link(gatt, tx, shadow.getGattCallback()));
        if (ota) {
            // the boot loader takes the firmware on this link and then starts the lock normally
            mOtaMode = false;
        }
        mHandler.post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** One GATT connection: passes every event on to the app's callback and reads what the app writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt mGatt;
        private final BluetoothGattCharacteristic mTx;
        private final BluetoothGattCallback mApp;
        private byte[] mRxBuffer;
        private boolean mTokenChecked;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCallback app) {
            mGatt = gatt;
            mTx = tx;
            mApp = app;
        }

        /** The shadow reports a disconnect inside disconnect(); a phone's stack reports it later, as here. */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if (RX.equals(ch.getUuid())) {
                // the lock keeps its own reassembly buffer; the stack's one belongs to the app
                byte[] appBuffer = BleStack.mBuffer;
                BleStack.mBuffer = mRxBuffer;
                BleMessage msg = BleStack.parse(ch.getValue());
                mRxBuffer = BleStack.mBuffer;
                BleStack.mBuffer = appBuffer;
                if (msg != null && msg.msgType != 1) {
                    handle(this, (BleCmdEncryptRet) msg);
                }
            }
            mApp.onCharacteristicWrite(gatt, ch, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            mApp.onCharacteristicChanged(gatt, ch);
        }
    }

    private void handle(Link link, BleCmdEncryptRet cmd) {
        switch (cmd.cmdid) {
            case BleStack.CMD_GET_UUID:
                ack(link, cmd, true);
                command(link, BleStack.CMD_UUID_RET, 0, 0, mUuid == null ? NONE : mUuid.getBytes(StandardCharsets.UTF_8));
                return;
            case BleStack.CMD_REQUEST_CONFIG:
                ack(link, cmd, true);
                config(link);
                return;
            case CMD_CHECK_TOKEN:
                link.mTokenChecked = Arrays.equals(StackL2.parseMap(cmd.encryptData).get(110),
                        BytesUtilsBE.hexString2Bytes(Secrets.darkBindToken(mDevice.getAddress())));
                ack(link, cmd, link.mTokenChecked);
                if (link.mTokenChecked) {
                    config(link);
                } else {
                    command(link, BleStack.CMD_SIGN_ERROR, 0, 50, NONE);
                }
                return;
            case BleStack.CMD_SEND_UUID:
                // a configured lock takes a new uuid only after a valid silent-bind token on this link
                boolean accepted = mUuid == null || link.mTokenChecked;
                if (accepted) {
                    HashMap<Integer, byte[]> map = StackL2.parseMap(cmd.encryptData);
                    mUuid = text(map.get(BleStack.KEY_UUID));
                    mTransKey = Secrets.transSecret(text(map.get(BleStack.KEY_TRANS_KEY)), mUuid);
                    mKeys.clear();
                }
                ack(link, cmd, true);
                command(link, BleStack.CMD_LOCK_INFO, 1, accepted ? 0 : 1, NONE);
                return;
            case BleStack.CMD_UNLOCK:
                ack(link, cmd, true);
                command(link, BleStack.CMD_UNLOCK_RET, 0, unlock(cmd), NONE);
                return;
            default:
                break;
        }
        HashMap<Integer, byte[]> map = mUuid == null ? null
                : StackL2.decryptData(cmd.encryptData, mUuid.substring(10), cmd.timeStamp, mTransKey);
        ack(link, cmd, map != null);
        if (map == null) {
            // 6: the lock is reset (has no uuid), 50: bad signature
            command(link, BleStack.CMD_SIGN_ERROR, 0, mUuid == null ? 6 : 50, NONE);
            return;
        }
        if (cmd.cmdid == BleStack.CMD_UTC_TIME) {
            encrypted(link, BleStack.CMD_ENCRYPT_RET, map);
        } else if (cmd.cmdid == BleStack.CMD_SET_DEVICE_STATUS) {
            status(link, cmd.lockInfoType, map);
        } else if (cmd.cmdid == BleStack.CMD_REMOTE_SERVICE) {
            remoteService(link, cmd.lockInfoType, map);
        }
        // CMD_REMOTE_RSP (the app's answer to a remote service): the ACK is all
    }

    private void status(Link link, int status, HashMap<Integer, byte[]> map) {
        switch (status) {
            case 2:
                mLongLink = true;
                break;
            case 3:
                post(link, 68, StackL2.buildIdList(mPasswords.keySet()));
                post(link, 71, StackL2.buildPwdList(mPasswords.values()));
                break;
            case 6:
                post(link, 47, StackL2.buildMap(versions(new HashMap<Integer, byte[]>())));
                break;
            case 0x15:
                post(link, 16, new byte[]{(byte) mBattery});
                break;
            case 22:
                // registration finished: post-device data with nothing in it
                encrypted(link, BleStack.CMD_POST_DEVICE_DATA, new HashMap<Integer, byte[]>());
                break;
            case 23:
                mHistoryDeletedUpTo = seconds(map.get(128)) * 1000;
                mHistory.removeIf(record -> record.getTime() <= mHistoryDeletedUpTo);
                break;
            case 24:
                mOtaMode = true;
                encrypted(link, BleStack.CMD_ENCRYPT_RET, map);
                // restarts into the boot loader: the link drops after the answer
                mHandler.post(() -> shadowOf(link.mGatt).notifyDisconnection(mDevice.getAddress()));
                break;
            case 34:
                long since = seconds(map.get(0x80));
                List<OpenDoorHistoryInfo> batch = new ArrayList<OpenDoorHistoryInfo>();
                for (OpenDoorHistoryInfo record : mHistory) {
                    if (record.getTime() / 1000 > since && batch.size() < MAX_PACKET_RECORDS) {
                        batch.add(record);
                    }
                }
                if (!batch.isEmpty()) {
                    historyPacket(link, batch);
                }
                historyPacket(link, new ArrayList<OpenDoorHistoryInfo>());
                break;
            default:
                break;
        }
    }

    private void remoteService(Link link, int type, HashMap<Integer, byte[]> map) {
        if (type == BleStack.REMOTE_ADD_KEY) {
            BleKeyInfo key = new BleKeyInfo();
            key.setId(StackL2.parsePwdIdList(map.get(BleStack.KEY_KEY_ID)).get(0));
            key.setToken(text(map.get(BleStack.KEY_TOKEN)));
            key.setAesSecret(text(map.get(BleStack.KEY_AES_SECRET)));
            key.setAesCounterPrefix(text(map.get(BleStack.KEY_COUNTER_PREFIX)));
            // 1101: a key with this id was replaced
            int result = mKeys.containsKey(key.getId()) ? 1101 : 1000;
            mKeys.put(key.getId(), key);
            remoteRequest(link, 94, result, key.getId());
        } else if (type == BleStack.REMOTE_ADD_PWD) {
            LockPasswordInfo pwd = StackL2.parsePwdList(map.get(71)).get(0);
            for (LockPasswordInfo held : mPasswords.values()) {
                if (held.getPassword().equals(pwd.getPassword())) {
                    // 1005: the lock already has this password
                    remoteRequest(link, 87, 1005, held.getId());
                    return;
                }
            }
            remoteRequest(link, 87, 1000, store(pwd));
        } else if (type == BleStack.REMOTE_DEL_PWD) {
            int id = StackL2.parsePwdIdList(map.get(68)).get(0);
            // 1004: no password with this id
            remoteRequest(link, 88, mPasswords.remove(id) != null ? 1000 : 1004, id);
        } else if (type == BleStack.REMOTE_SYNC_KEY_IDS) {
            // keeps the keys the server still lists and reports what it holds
            mKeys.keySet().retainAll(StackL2.parsePwdIdList(map.get(164)));
            post(link, 164, StackL2.buildIdList(mKeys.keySet()));
        }
    }

    private int unlock(BleCmdEncryptRet cmd) {
        if (mUuid == null) {
            return 4;   // the lock is reset
        }
        for (BleKeyInfo key : mKeys.values()) {
            HashMap<Integer, byte[]> map = StackL2.decryptData(cmd.encryptData, key.getAesCounterPrefix(),
                    cmd.timeStamp, key.getAesSecret());
            if (map != null && key.getToken().equals(text(map.get(BleStack.KEY_TOKEN)))) {
                addHistory(System.currentTimeMillis(), 2, key.getId());
                return 0;
            }
        }
        return 3;   // no key of this lock made the frame
    }

    private int store(LockPasswordInfo pwd) {
        pwd.setId(mNextPwdId++);
        mPasswords.put(pwd.getId(), pwd);
        return pwd.getId();
    }

    private void config(Link link) {
        HashMap<Integer, byte[]> map = versions(new HashMap<Integer, byte[]>());
        map.put(BleStack.KEY_SN, bytes("YDL" + mDevice.getAddress().replace(":", "")));
        map.put(BleStack.KEY_MAC, bytes(mDevice.getAddress()));
        map.put(BleStack.KEY_MODEL, bytes("YD-BLE-01"));
        map.put(BleStack.KEY_HAS_SUPER, new byte[]{0});
        map.put(BleStack.KEY_FACTORY_STATE, new byte[]{(byte) (mUuid == null ? 1 : 0)});
        command(link, BleStack.CMD_LOCK_INFO, 2, 0, StackL2.buildMap(map));
    }

    private HashMap<Integer, byte[]> versions(HashMap<Integer, byte[]> map) {
        map.put(46, bytes(mVersions[0]));
        map.put(51, bytes(mVersions[1]));
        map.put(52, bytes(mVersions[2]));
        map.put(53, bytes(mVersions[3]));
        return map;
    }

    private void historyPacket(Link link, List<OpenDoorHistoryInfo> records) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        map.put(113, StackL2.buildHistoryList(records));
        map.put(241, new byte[]{(byte) (records.size() >> 8), (byte) records.size()});
        encrypted(link, BleStack.CMD_POST_DEVICE_DATA, map);
    }

    private void remoteRequest(Link link, int key, int result, int id) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        map.put(BleStack.KEY_CMD_ID, ByteBuffer.allocate(4).putInt(mNextCmdId++).array());
        map.put(key, ByteBuffer.allocate(4).putShort((short) result).putShort((short) id).array());
        encrypted(link, BleStack.CMD_REMOTE_SERVICE_REQ, map);
    }

    private void post(Link link, int key, byte[] value) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        map.put(key, value);
        encrypted(link, BleStack.CMD_POST_DEVICE_DATA, map);
    }

    private void encrypted(Link link, int cmdid, HashMap<Integer, byte[]> map) {
        long timeStamp = System.currentTimeMillis() / 1000;
        command(link, cmdid, 0, 0, StackL2.encryptData(map, mUuid.substring(10), timeStamp, mTransKey));
    }

    private void ack(Link link, BleMessage cmd, boolean ok) {
        send(link, BleStack.constructAck(cmd.seqId, ok));
    }

    private void command(Link link, int cmdid, int type, int errorCode, byte[] data) {
        send(link, BleStack.constructCommand(cmdid, type, errorCode, System.currentTimeMillis() / 1000, data));
    }

    /** Notifications of at most 20 bytes, each posted to the main looper; dropped once the link is down. */
    private void send(Link link, byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            byte[] packet = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            mHandler.post(() -> {
                ShadowBluetoothGatt shadow = shadowOf(link.mGatt);
                if (shadow.isConnected()) {
                    link.mTx.setValue(packet);
                    shadow.getGattCallback().onCharacteristicChanged(link.mGatt, link.mTx);
                }
            });
        }
    }

    /** The 6 date bytes the app sends (year - 2000, month 1-12, day, hour, minute, second), local time, in s. */
    private static long seconds(byte[] date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + date[0], date[1] - 1, date[2], date[3], date[4], date[5]);
        return calendar.getTimeInMillis() / 1000;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
