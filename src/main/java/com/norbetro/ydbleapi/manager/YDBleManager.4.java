package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import com.norbetro.ydbleapi.util.SPUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Receives LE scan results directly and keeps one current GATT link, command buffer and lock
 * context at a time. The sequence ids and the HTTP client are static, so every instance shares
 * them.
 */
@TargetApi(18)
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    private BluetoothGattService mUartService;

    private String TAG = "YDBleManager";
    private BluetoothAdapter mBleAdapter = null;
    private BluetoothGatt mCurGatt = null;
    private Context mContext = null;
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private int mActionMode = 0;
    private BluetoothDevice mDevice = null;
    private static DeviceInfoManager mDeviceInfoManger;
    private boolean mOpenLockIsSuccess = false;
    private String needDirectConnectAddress;
    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<>();
    private byte[] mData;
    private int mOffset;
    private String mCurUuid = "";
    private String mCurTranskey = "";
    private String mAccessToken;
    private String mPhoneNum;
    private int mBleKeyUsed = 0;
    private static HttpMethod mHttpMethod = new HttpMethod();
    private String mBleAddress = "";
    /**
     * Each stays -1 until sendRemoteRspCommand reads one from a response packet.
     */
    private static int mSeqIdAddPwd = -1;
    private static int mSeqIdDeletePwd = -1;
    private static int mSeqIdAddBlekey = -1;
    private BleKeyInfo mBleKey;
    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<>();

    private BluetoothGattCharacteristic mUartROCharatoristic = null;
    private boolean mIsConnect = false;

    /**
     * Returns false when gatt is null or the characteristic has no 0x2902 descriptor (the standard
     * Client Characteristic Configuration descriptor). The local notification switch is set only
     * after the descriptor write has been queued, because && short-circuits.
     */
    private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        boolean ret = false;
        if ((gatt != null)) {
            UUID descriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);

            if (descriptor != null) {
                ret = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (ret && gatt.writeDescriptor(descriptor) && gatt.setCharacteristicNotification(characteristic, enabled)) {
                    ret = true;
                    MyLogger.ddLog(TAG).e("set Characteristic Notification successful");
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Is the Bluetooth is enable
     *
     * @return true if Bluetooth is enable
     */
    private boolean isBluetoothEnabled() {
        return mBleAdapter.isEnabled();
    }

    /**
     * Get the nearest device from the ArrayList<ScanDeviceInfo> object.
     *
     * @return BluetoothDevice object
     */
    protected BluetoothDevice getNearestDevice() {
        BluetoothDevice dev = null;

        if (mScanDeviceList == null || mScanDeviceList.size() == 0) {
            MyLogger.ddLog(TAG).e("mScanDeviceList is null");
            return dev;
        }

        int maxRssi = mScanDeviceList.get(0).getRssi();
        dev = mScanDeviceList.get(0).getBleDevice();
        for (ScanDeviceInfo device : mScanDeviceList) {
            if (maxRssi < device.getRssi()) {
                maxRssi = device.getRssi();
                dev = device.getBleDevice();
            }
        }
        MyLogger.ddLog(TAG).e("Max rssi device is:" + dev);
        return dev;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        if (bluetoothDevice != null) {
            MyLogger.ddLog(TAG).e("进入扫描回掉" + mActionMode + "name:" + bluetoothDevice.getName() + "address:" + bluetoothDevice.getAddress());
        }
        // 0xFF is the standard manufacturer-specific advertising type. Null means the record has
        // no such field.
        byte data[] = adv_report_parse((byte) 0xFF, scanRecord);
        if (data != null) {
            String tmpStr = DingTextUtils.convertToHexString(data);
            MyLogger.ddLog(TAG).e("厂商信息:" + DingTextUtils.convertToHexString(data) + " length:" + tmpStr.length());
        }
        // Mode 16 reacts only to a device named "YD" whose manufacturer data is exactly the hex
        // "15300a". Scanning, the collected list and pending message 102 are cleared before the
        // OTA update starts, so the update is not interrupted or started twice.
        if (mActionMode == 16 && data != null) {
            String tmpStr = DingTextUtils.convertToHexString(data);
            if (!TextUtils.isEmpty(bluetoothDevice.getName()) && bluetoothDevice.getName().equals("YD")
                    && tmpStr.equalsIgnoreCase("15300a")) {
                MyLogger.ddLog(TAG).e("找到了新的OTA地址：" + bluetoothDevice.getAddress());
                stopScan();
                stopScanTask();
                mScanDeviceList.clear();
                mHandler.removeMessages(102);
                updateOtaFile(bluetoothDevice);
            }
        }

        MyLogger.ddLog(TAG).e("rssi is: " + rssi);
        //只添加是叮叮设备的信息
        if (!TextUtils.isEmpty(bluetoothDevice.getName()) && "DingDing".equals(bluetoothDevice.getName()) &&
                rssi > -85) {
            addLeDevice(bluetoothDevice, rssi);
        }
    }

    /**
     * 长链路
     **/
    public void sendLongLinkCommand(BluetoothGatt gatt, String uuid, String transkey) {
        HashMap<Integer, byte[]> sceneParam = new HashMap<>();
        BleStack.constructSetDeviceStatus(uuid, transkey, 2, sceneParam);

        // Commands go to characteristic 6e400002 of service 6e400001 as writes without response.
        // mOffset is reset so that sendData starts again at byte 0 of mData.
        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID
                    .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    /**
     * parse the advertisement package
     * 返回第一个类型匹配的字段的数据
     *
     * @param type
     * @param scanRecord
     * @return
     */
    private byte[] adv_report_parse(byte type, byte[] scanRecord) {
        int index = 0;
        int length = scanRecord.length;
        byte[] advData = null;

        while (index < (length - 1)) {
            int field_length = scanRecord[index] & 0xFF;
            // A zero length marks trailing padding. A field that runs past the end of the record
            // is treated as truncated, so parsing stops instead of reading out of bounds.
            if (field_length == 0 || index + field_length >= length) {
                break;
            }
            byte field_type = scanRecord[index + 1];

            if (field_type == type) {
                advData = new byte[field_length - 1];
                for (int i = 0; i < (field_length - 1); i++) {
                    advData[i] = scanRecord[index + 2 + i];
                }
                return advData;
            }
            // Skips the length byte itself plus field_length bytes.
            index += (field_length + 1);
        }

        return null;
    }

    /**
     * Add the device info to the ArrayList<ScanDeviceInfo> object.
     *
     * @param device
     * @param rssi
     */
    private void addLeDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;

        if (mScanDeviceList == null) {
            mScanDeviceList = new ArrayList<ScanDeviceInfo>();
        } else {
            for (ScanDeviceInfo deviceInfo : mScanDeviceList) {
                if (TextUtils.equals(deviceInfo.getBleDevice().getAddress(), device.getAddress())) {
                    deviceFound = true;
                    break;
                }
            }
        }

        // Calls from onLeScan already have rssi above -85, so this bound never rejects them.
        if (!deviceFound && rssi >= -95) {
            ScanDeviceInfo deviceInfo = new ScanDeviceInfo();
            deviceInfo.setBleDevice(device);
            deviceInfo.setRssi(rssi);
            mScanDeviceList.add(deviceInfo);
        }
    }

    /**
     * Step chain: bind on the server, then fetch server time, then send that time to the lock over
     * the current link. A nonzero success code stops the chain without any callback, and both
     * error branches report REGIST_FAILED.
     */
    private void bindUserDevice() {
        mHttpMethod.bindUserDevice(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... result) {
                int code = (int) result[0];
                if (code == 0) {
                    mHttpMethod.fetchServerTime(mContext, new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... result) {
                            int code = (int) result[0];
                            if (code == 0) {
                                long serverTime = (long) result[1];
                                sendUtcTimeCommand(mCurGatt, mCurUuid, mCurTranskey, serverTime);
                            }
                        }

                        @Override
                        public void onError(int err, String serror) {
                            if (err == 4001) {
                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, serror);
                            } else {
                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, serror);
                            }
                        }

                        @Override
                        public void onWrong(String strerror) {
                        }
                    });
                }
            }

            @Override
            public void onError(int err, String serror) {
                if (err == 4001) {
                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, serror);
                } else {
                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, serror);
                }
            }

            @Override
            public void onWrong(String strerror) {

            }
        });
    }


    /**
     * 发送门锁信息
     */
    @TargetApi(18)
    private void sendBleKeyCommand(BluetoothGatt gatt, BleKeyInfo dumpData, String uuid, String transkey) {

        // mData holds the full packet. sendData sends it starting at mOffset.
        mData = BleStack.constructBLEAddService(dumpData, uuid, transkey);

        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID
                    .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    /**
     * 发送时间命令
     */
    public void sendTimeCommand(BluetoothGatt gatt, String uuid, String transkey, long time) {
        // Clears the collected door-open history before a new time sync.
        mOpenDoorHistory.clear();
        HashMap<Integer, byte[]> sceneParam = new HashMap<>();
        // Six fields, year through second. Each (byte) cast keeps only the low 8 bits, so a value
        // must be within 0-255 to arrive unchanged, e.g. 59 is sent as 0x3B.
        byte timeStamp[] = new byte[6];

        timeStamp[0] = (byte) DingUtils.getYear(time);
        timeStamp[1] = (byte) DingUtils.getMonth(time);
        timeStamp[2] = (byte) DingUtils.getDay(time);
        timeStamp[3] = (byte) DingUtils.getHour(time);
        timeStamp[4] = (byte) DingUtils.getMinute(time);
        timeStamp[5] = (byte) DingUtils.getSecond(time);
        sceneParam.put(0x80, timeStamp);

        mData = BleStack.constructSetDeviceStatus(uuid, transkey, 34, sceneParam);

        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService == null) {
            Log.e(TAG, "get mUartService null");
        } else {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID
                    .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    /**
     * Send commands remotely such as adding password
     */
    @TargetApi(18)
    public void sendRemoteRspCommand(BluetoothGatt gatt, String uuid, String transkey, int cmdId, int result, int type) {

        // Types 1, 2 and 3 record the packet's seq id, read from bytes 6 and 7, into the field for
        // adding a key, adding a password or deleting a password. Any other type returns without
        // sending and leaves mData as it was.
        byte data[] = BleStack.constructRemoteRsp(uuid, transkey, cmdId, result);

        //从数据包里解析seqId
        if (type == 1) {
            mSeqIdAddBlekey = BytesUtilsBE.getShort(data[6], data[7]);
        } else if (type == 2) {
            mSeqIdAddPwd = BytesUtilsBE.getShort(data[6], data[7]);
            MyLogger.ddLog(TAG).e("sendRemoteRspCommand mSeqIdAddPwd is: " + mSeqIdAddPwd);
        } else if (type == 3) {
            mSeqIdDeletePwd = BytesUtilsBE.getShort(data[6], data[7]);
        } else {
            return;
        }

        mData = data;
        Log.d(TAG, "mData:" + DingTextUtils.convertToHexString(mData));

        mUartService = mCurGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService == null) {
            Log.e(TAG, "get mUartService null");
        } else {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID
                    .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic == null) {
                Log.e(TAG, "get mUartROCharatoristic null");
            } else {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;

                // The write is sent 1000 ms after this call. mData and mOffset are already set, so
                // another command that changes them in that window changes what gets sent.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendData(gatt);
                    }
                }, 1000L);
            }
        }
    }

    /**
     * 设置门锁完成命令
     */
    @TargetApi(18)
    public void sendRegisterFinishCommand(BluetoothGatt gatt, String uuid, String transkey) {
        HashMap<Integer, byte[]> sceneParam = new HashMap<>();

        // Status 22 is sent with no scene parameters.
        mData = BleStack.constructSetDeviceStatus(uuid, transkey, 22, sceneParam);
        Log.d(TAG, "mData:" + DingTextUtils.convertToHexString(mData));

        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID
                    .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;

                sendData(gatt);
            }
        }
    }

    /**
     * Loads the token from stored preferences under "access_token" when the field is empty. An
     * empty stored value is read again on every call. mContext must already be set.
     */
    public String getAccessToken() {

        if (TextUtils.isEmpty(mAccessToken)) {
            mAccessToken = (String) SPUtil.getInstance(mContext).get("access_token", "");
        }
        return mAccessToken;
    }

    /**
     * Same lazy load as the token, under "phone_number".
     */
    public String getPhoneNum() {

        if (TextUtils.isEmpty(mPhoneNum)) {
            mPhoneNum = (String) SPUtil.getInstance(mContext).get("phone_number", "");
        }

        return mPhoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        mPhoneNum = phoneNum;
    }

    /**
     * @param context
     * @param uuid
     * @param actionListener
     * @category 开锁的方法
     */
    public void openLock(final Context context, final String uuid, YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        mOpenLockIsSuccess = false;
        MyLogger.ddLog(TAG).e("strat open lock, uuid is: " + uuid);
        MyLogger.ddLog(TAG).e("strat open lock, mCurTranskey is: " + (mCurTranskey == null ? "null" : "******"));
        // Both lines print masked values, so the transkey is never written to the log.
        MyLogger.ddLog(TAG).e("strat open lock, GeneralCallback is: " + (mCurTranskey == null ? "null" : "success"));

        setActionMode(1);
        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

        mBleAddress = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);

        //没有配置过蓝牙门锁
        if (TextUtils.isEmpty(mBleAddress)) {
            MyLogger.ddLog(TAG).e("锁没有配置过，开始扫描");
            needDirectConnectAddress = null;
            startScanTask();
        } else {

            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address. When it
                // does, mDevice keeps its previous value.
                mDevice = mBleAdapter.getRemoteDevice(mBleAddress);
            } catch (IllegalArgumentException e) {//传入非法地址时抛异常
                MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
            }
            BleKeyInfo bleKey = mDeviceInfoManger.getBleKey(mCurUuid);
            if (bleKey == null) {
                //本地没有从服务器上取钥匙
                MyLogger.ddLog(TAG).e("本地没有蓝牙钥匙，开始从服务器上取钥匙");
                // No local key: fetch one from the server, store it, then either scan toward the
                // lock's address or send the key on a live link. A nonzero code falls back to a
                // server token reset, and that result is handled the same way.
                mHttpMethod.getBleKey(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... result) {
                        int code = (int) result[0];
                        if (code == 0) {
                            BleKeyInfo bKey = (BleKeyInfo) result[1];
                            mBleKey = bKey;
                            mBleKeyUsed = bKey.getUsed();
                            mDeviceInfoManger.addBleKey(bKey);
                            MyLogger.ddLog(TAG).e("ble token is:" + (mBleKey.getToken() == null ? "null" : "******"));
                            if (mCurGatt == null || mIsConnect == false) {
                                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                                needDirectConnectAddress = mDevice.getAddress();
                                startScanTask();
                            } else {
                                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is connected");
                                sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                            }
                        } else {
                            //执行服务器重置密码
                            MyLogger.ddLog(TAG).e("从服务器上获取蓝牙钥匙失败，开始reset");
                            mHttpMethod.resetBleToken(context, uuid, new HttpInterface.GeneralCallback() {

                                @Override
                                public void onWrong(String strerror) {
                                }

                                @Override
                                public void onSuccess(Object... result) {
                                    int code = (int) result[0];
                                    if (code == 0) {
                                        BleKeyInfo bKey = (BleKeyInfo) result[1];
                                        mBleKey = bKey;
                                        MyLogger.ddLog(TAG).e("ble token is:" + (mBleKey.getToken() == null ? "null" : "******"));
                                        mBleKeyUsed = bKey.getUsed();
                                        mDeviceInfoManger.addBleKey(bKey);

                                        if (mCurGatt == null || mIsConnect == false) {
                                            MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                                            needDirectConnectAddress = mDevice.getAddress();
                                            startScanTask();
                                        } else {
                                            MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is connected");
                                            sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                                        }
                                    }
                                }

                                @Override
                                public void onError(int err, String serror) {
                                    // Reset errors go to the caller's listener; onWrong is
                                    // ignored.
                                    actionListener.onError(err, serror);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int err, String serror) {
                        actionListener.onError(err, serror);
                    }

                    @Override
                    public void onWrong(String strerror) {
                    }
                });
            } else {//本地有钥匙
                MyLogger.ddLog(TAG).e("本地有蓝牙钥匙，开始开锁");
                mBleKeyUsed = bleKey.getUsed();
                mBleKey = bleKey;
                MyLogger.ddLog(TAG).e("ble token is:" + (mBleKey.getToken() == null ? "null" : "******"));
                // A GATT object that exists but is disconnected is closed before a new scan and
                // connect, so two links are never held for one lock.
                if (mCurGatt == null || mIsConnect == false) {
                    if (mCurGatt != null) {
                        mCurGatt.close();
                        mCurGatt = null;
                    }
                    MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                    needDirectConnectAddress = mDevice.getAddress();
                    startScanTask();
                } else {
                    // A key whose used flag is 1 unlocks right away. Any other value sends the key
                    // to the lock first.
                    if (mBleKeyUsed == 1) {
                        MyLogger.ddLog(TAG).e("本地锁使用过");
                        sendUnlockCommand(mCurGatt, mBleKey, -255, 1);
                    } else {
                        MyLogger.ddLog(TAG).e("本地锁没有使用过");
                        sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                    }
                }
            }
        }
    }

}
