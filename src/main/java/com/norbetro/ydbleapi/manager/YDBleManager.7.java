package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * LeScanCallback and the GATT client need API 18.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    private String TAG = "YDBleManager";

    /**
     * This field is static, so it is shared by every instance.
     */
    static private DeviceInfoManager mDeviceInfoManger;

    private static int CONNECT_STATUS_CHECK_PEROID = 8 * 1000;

    private BluetoothAdapter mBleAdapter = null;
    private BluetoothGatt mCurGatt = null;
    private Context mContext = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;    // 对外基本回调接口
    private YDBleCallback.GeneralCallback mConnectCallback = null;    // 对外连接门锁回调接口
    private YDBleCallback.GeneralCallback mLongLinkCallback = null;    // 对外设置门锁长连接回调接口

    private String mPhoneNum;
    private int mActionMode = 0;
    private BluetoothDevice mDevice = null;
    private int mConnectTimes = 0;
    private int mConnectTimes2 = 0;

    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<>();
    private String mCurUuid = "";
    private String mCurTranskey = "";
    private long mHistoryLatestTime = 0;

    /**
     * This field is static, so every instance uses the same HttpMethod.
     */
    static private HttpMethod mHttpMethod = new HttpMethod();

    private BluetoothGattCharacteristic mUartROCharatoristic = null;
    private byte[] mData;
    private int mOffset;

    private boolean mIsConnect = false;

    private String needDirectConnectAddress;

    /**
     * Status command 6 with no attributes asks the lock for its version after OTA. mCurGatt must
     * be non-null.
     */
    private void sendSyncVersion() {
        MyLogger.ddLog(TAG).e("发送 OTA完后向锁请求版本号 命令");
        HashMap<Integer, byte[]> attr = new HashMap<>();
        byte[] value = BleStack.constructSetDeviceStatus(mCurUuid, mCurTranskey, 6, attr);
        mData = value;

        // getService returns null until service discovery has finished or if the lock lacks the
        // UART service. Nothing is sent in that case.
        mUartService = mCurGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService == null) {
            MyLogger.ddLog(TAG).e("get mUartService null");
        } else {
            mUartROCharatoristic = mUartService.getCharacteristic(
                    UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic == null) {
                MyLogger.ddLog(TAG).e("get mUartROCharatoristic null");
            } else {
                // Writes go without response, and mOffset restarts at 0 so the payload in mData is
                // sent from its first byte.
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;

                sendData(mCurGatt);
            }
        }
    }

    private void uploadFirmwareInfo(String appVersion, String zigVersion,
                                    String hardwareVersion, String protocalVersion) {
        MyLogger.ddLog(TAG).e("开始向服务器上传固件版本信息");

        mHttpMethod.uploadFirmwareInfo2Server(mContext, mCurUuid, appVersion, zigVersion,
                hardwareVersion, protocalVersion,
                new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... object) {
                        MyLogger.ddLog(TAG).e("上传固件信息成功: ");
                    }

                    @Override
                    public void onError(int code, String msg) {
                        MyLogger.ddLog(TAG).e("uploadFirmwareInfo2Server: " + msg);
                    }

                    @Override
                    public void onWrong(String msg) {
                        MyLogger.ddLog(TAG).e("uploadFirmwareInfo2Server: " + msg);
                    }
                });
    }

    private void sendUpdateHistoryCmd() {

        // 获取本地当前最新历史记录 LatestTime
        long localLastTime;

        // mHistoryLatestTime is in milliseconds and 0 means no server record. For example,
        // 1500000000000 ms becomes 1500000000 s.
        if (mHistoryLatestTime == 0) {
            localLastTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
        } else {
            localLastTime = mHistoryLatestTime / 1000;
        }

        MyLogger.ddLog(TAG).e("服务器最新历史记录时间 mHistoryLatestTime is: " + mHistoryLatestTime);

        // A key is fetched from the server only when mCurTranskey is null. If that fetch fails,
        // onError and onWrong do nothing, so no history request is sent.
        if (mCurTranskey != null) {
            // 发送 同步历史记录请求
            sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, localLastTime);
        } else {
            // 向服务器请求 TransKey
            mHttpMethod.fetchTransKey(mContext, mCurUuid,
                    new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... object) {
                            // The callback delivers a result code at index 0, where 0 means
                            // success, and the key string at index 1.
                            int ret = (Integer) object[0];
                            if (ret == 0) {
                                String transKey = (String) object[1];
                                try {
                                    mCurTranskey = transKey;
                                    sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, localLastTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                MyLogger.ddLog(TAG).e("transKey fetched");
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                        }

                        @Override
                        public void onWrong(String msg) {
                        }
                    });
        }
    }

    private BluetoothGattService mUartService;

    /**
     * This only disconnects. The GATT object is not closed and mCurGatt stays set.
     */
    public void disconnect(){
        if(mCurGatt != null && mIsConnect) mCurGatt.disconnect();
    }

    /**
     * The value is in milliseconds. The default is 30 s.
     */
    private long mOpenLockTimeout = 30 * 1000;
    public void setOpenLockTimeout(long value){
        mOpenLockTimeout = value;
    }

    /**
     * Drives the reconnect loop for action modes 1, 17 and 18, re-run every 8 s by message 105. It
     * returns 0 when connected, 1 when another attempt was scheduled, and -1 when it gave up or
     * the mode is not one of these.
     */
    private int checkConnectStatus() {
        int ret = -1;

        if ((mActionMode == 1)
                || (mActionMode == 17)
                || (mActionMode == 18)
                ) {

            if ((mCurGatt != null) && mIsConnect) {
                MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次， 已连接上");
                mConnectTimes2 = mConnectTimes;
                mConnectTimes = 0;
                mHandler.removeMessages(105);
                ret = 0;
            } else {
                mConnectTimes++;
                // mConnectTimes2 keeps the attempt count after mConnectTimes is reset to 0, so the
                // connection log can report it.
                mConnectTimes2 = mConnectTimes;
                // mConnectTimes is incremented before this test, so checks 1 to 4 reconnect and
                // the fifth check gives up.
                if (mConnectTimes < 5) {
                    // The previous GATT client is disconnected and closed before a new
                    // connectGatt, so only one client and callback are live at a time.
                    if (mCurGatt != null) {
                        mCurGatt.disconnect();
                        mCurGatt.close();
                        mCurGatt = null;
                    }
                    MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次");
                    // mDevice must already be set by connectLock or setLongLinkModel, or this
                    // throws.
                    mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                    mHandler.sendEmptyMessageDelayed(105, CONNECT_STATUS_CHECK_PEROID);
                    ret = 1;
                } else {
                    MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次, 停止重连");
                    mConnectTimes2 = mConnectTimes;
                    mConnectTimes = 0;
                    mHandler.removeMessages(105);
                    if (mActionMode == 1) {
                        stopConnect();
                        mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    } else if (mActionMode == 17) {
                        stopConnect();
                        mConnectCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    if (mActionMode == 1) {
                        // The failure log is posted to the handler. The counters are cleared only
                        // when the upload succeeds.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLogger.ddLog(TAG).i("connectionLog - 连接失败 - actionMode = 1");
                                mHttpMethod.connectionLog(mContext, mCurUuid, 3, mConnectTimes2, 0
                                        , "连接门锁失败", new HttpInterface.GeneralCallback() {
                                            @Override
                                            public void onSuccess(Object... object) {
                                                mConnectTimes = 0;
                                                mConnectTimes2 = 0;
                                                Log.i("connectionLog", "连接失败 -- onSuccess - actionMode = 1");
                                            }

                                            @Override
                                            public void onError(int code, String msg) {
                                                Log.i("connectionLog", "连接失败 -- onError " + code + "    " + msg + " - actionMode = 1");
                                            }

                                            @Override
                                            public void onWrong(String msg) {
                                                Log.i("connectionLog", "连接失败 -- onWrong - actionMode = 1");
                                            }
                                        });
                            }
                        });
                    }
                    ret = -1;
                }
            }
        }

        return ret;
    }


    // 与门锁建立连接接口实现
    public void connectLock(Context context, String uuid, YDBleCallback.GeneralCallback cb) {
        mContext = context;
        mConnectCallback = cb;

        // 与门锁建立连接
        setActionMode(17);
        // 这里只判断锁的配置信息
        boolean is_lock_config = checkMatchStatus(uuid);
        if (is_lock_config) {
            MyLogger.ddLog(TAG).e("门锁配置过，开始连接...");

            // getRemoteDevice throws IllegalArgumentException for an invalid address. In that case
            // no callback is invoked.
            String address = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);
            try {
                mDevice = mBleAdapter.getRemoteDevice(address);

                if (mIsConnect) {
                    MyLogger.ddLog(TAG).e("门锁已经连接上状态");

                    if (!TextUtils.isEmpty(mCurUuid) && mCurUuid.equals(uuid)) {
                        mConnectCallback.onSuccess();
                    } else {
                        MyLogger.ddLog(TAG).e("门锁已经连接上状态，不是目标门锁，断开重连。。。");
                        stopConnect();

                        mCurUuid = uuid;

                        // The 300 ms delay gives stopConnect time to take effect before the new
                        // scan starts.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Setting the address tells the scan to connect straight to this
                                // device.
                                needDirectConnectAddress = mDevice.getAddress();
                                startScanTask();
                            }
                        }, 300);
                    }
                } else {
                    needDirectConnectAddress = mDevice.getAddress();

                    startScanTask();
                }
            } catch (IllegalArgumentException exception) {
                MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
            }
        } else {
            MyLogger.ddLog(TAG).e("门锁尚未配置，开始配置...");

            // With a null address, isScanResultListContainNeedBleAdress always returns false, so
            // the scan is not tied to one device.
            needDirectConnectAddress = null;
            startScanTask();
        }
    }


    /**
     * Status command 2 with no attributes requests the long link, using the same UART write path
     * as sendSyncVersion.
     */
    private void sendLongLinkCommand() {
        MyLogger.ddLog(TAG).e("请求长连接");
        HashMap<Integer, byte[]> attr = new HashMap<>();
        byte[] value = BleStack.constructSetDeviceStatus(mCurUuid, mCurTranskey,
                2, attr);
        mData = value;

        mUartService = mCurGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService == null) {
            Log.e(TAG, "get mUartService null");
        } else {
            mUartROCharatoristic = mUartService.getCharacteristic(
                    UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic == null) {
                Log.e(TAG, "get mUartROCharatoristic null");
            } else {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(mCurGatt);
            }
        }
    }

    // 开启门锁长连接接口实现
    public void setLongLinkModel(Context context, String uuid, YDBleCallback.GeneralCallback cb) {
        mContext = context;
        mLongLinkCallback = cb;

        // 与门锁建立连接
        setActionMode(18);
        // 这里只判断锁的配置信息
        boolean is_lock_config = checkMatchStatus(uuid);
        if (is_lock_config) {
            MyLogger.ddLog(TAG).e("门锁配置过，开始长连接...");

            String address = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);
            try {
                mDevice = mBleAdapter.getRemoteDevice(address);

                if (mIsConnect) {
                    if (!TextUtils.isEmpty(mCurUuid) && mCurUuid.equals(uuid)) {
                        sendLongLinkCommand();
                    } else {
                        stopConnect();

                        mCurUuid = uuid;

                        // The check message 105 is queued at once, but the connect only starts 300
                        // ms later.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                            }
                        }, 300);

                        mHandler.sendEmptyMessageDelayed(105, CONNECT_STATUS_CHECK_PEROID);
                    }
                } else {
                    mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                    mHandler.sendEmptyMessageDelayed(105, CONNECT_STATUS_CHECK_PEROID);
                }
            } catch (IllegalArgumentException exception) {
                MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
            }
        } else {
            MyLogger.ddLog(TAG).e("门锁尚未配置，开始配置...");

            needDirectConnectAddress = null;
            startScanTask();
        }
    }

    /**
     * A null needDirectConnectAddress never matches, because equals(null) returns false.
     */
    public boolean isScanResultListContainNeedBleAdress() {
        for (ScanDeviceInfo deviceInfo : mScanDeviceList) {
            if (deviceInfo.getBleDevice().getAddress().equals(needDirectConnectAddress)) {
                return true;
            }
        }
        return false;
    }

}
