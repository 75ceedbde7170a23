package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

/**
 * Runs lock operations over BLE. Each public call stores its context, uuid and callback in fields
 * and sets an action mode, then connects or scans. Later steps read those same fields, so a second
 * operation started before the first finishes overwrites them.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    private String TAG = YDBleManager.class.getSimpleName();

    /**
     * Static, so it is shared by all instances. It is assigned from DeviceInfoManager.getInstance
     * by the operations that need an address.
     */
    private static DeviceInfoManager mDeviceInfoManger = null;
    private static HttpMethod mHttpMethod = new HttpMethod();
    private BluetoothAdapter mBleAdapter = null;

    private BluetoothGatt mCurGatt = null;
    private Context mContext = null;

    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.HistoryCallback mHistoryCallback = null;
    private YDBleCallback.matchLockCallback mMatchLockCallback = null;
    private YDBleCallback.GeneralCallback mBatteryCallback = null;
    private YDBleCallback.OtaCallback mOtaCallback = null;

    /**
     * Milliseconds: 8000 means the connection state is checked 8 s after connectGatt is called.
     */
    private static int CONNECT_STATUS_CHECK_PEROID = 8000;
    private BluetoothDevice mDevice = null;

    private String mCurUuid = "";
    private String mCurTranskey = "";
    private byte[] mData;
    private ArrayList<Integer> mBleKeyIdList = new ArrayList<Integer>();
    private int mOffset;

    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<OpenDoorHistoryInfo>();
    /**
     * Static. -1 is the reset value written before history is deleted.
     */
    private static int mHistoryNum = -1;
    private String mPhoneNum;

    private BluetoothGattService mUartService;
    /**
     * null means the lock is found by scanning without a fixed address. Otherwise the scan looks
     * for this address.
     */
    private String needDirectConnectAddress;

    private String mOTaFilePath = "";                                            // the path of ota file
    private BluetoothGattCharacteristic mUartROCharatoristic = null;

    /**
     * These three hold the caller's last query, so history can be fetched again with the same
     * parameters after an upload.
     */
    private long mHistoryEndTime = 0;                                    // 获取历史记录的最后时间
    private int mHistoryOffset = 0;                                           // 获取历史记录的偏移量
    private int mHistoryLimit = 0;                                             // 获取历史记录的数量

    private boolean mIsConnect = false;
    public void sendDeleteHistoryCommand(BluetoothGatt gatt, String uuid, String transkey, long time) {

        // Resetting the count to -1 and clearing the buffered list drops any history gathered by
        // an earlier read.
        mHistoryNum = -1;
        mOpenDoorHistory.clear();

        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        // Six bytes in the order year, month, day, hour, minute, second. The (byte) cast keeps
        // only the low 8 bits of each value, so each DingUtils value must fit in one byte: 59
        // minutes stays 59, but a four-digit year would wrap.
        byte[] timeBytes = new byte[]{
                (byte) DingUtils.getYear(time), (byte) DingUtils.getMonth(time),
                (byte) DingUtils.getDay(time), (byte) DingUtils.getHour(time),
                (byte) DingUtils.getMinute(time), (byte) DingUtils.getSecond(time)
        };

        map.put(128, timeBytes);

        // mData is replaced before the UART lookups below. If either lookup fails, the method
        // returns with the new command stored but nothing sent.
        mData = BleStack.constructSetDeviceStatus(uuid, transkey,
                23, map);

        // Every lock command is written through this UART service and its 6e400002 characteristic.
        // Both UUIDs are repeated verbatim in each send method and must stay in step.
        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic != null) {
                // No-response writes do not wait for the lock to acknowledge each write.
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                return;
            }
        } else {
            return;
        }

        mOffset = 0;

        sendData(gatt);
    }

    private void uploadHistory2Server(String events) {
        MyLogger.ddLog(TAG).e("开始向服务器上传历史记录");
        // The chain is: upload the events, tell the server the upload is finished, then fetch
        // history again with the end time, offset and limit saved in the fields. mHistoryCallback
        // must already be set. An onWrong reply at either step is dropped, and the callback hears
        // nothing.
        mHttpMethod.uploadHistory2Server(mContext, mCurUuid, events,new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                // Success is reported as a stage before the completion notice is sent. The caller
                // can still receive onError afterwards if that notice fails.
                mHistoryCallback.onStage(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS, "上传开门历史记录成功");

                MyLogger.ddLog(TAG).e("上传开门历史记录成功,通知服务器上传历史记录结束");
                mHttpMethod.informUploadHistoryComplete2Server(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... object) {
                        MyLogger.ddLog(TAG).e("upload history completed");
                        //上传完成后，按之前的参数从服务器获取历史记录
                        getOpenDoorHistoryFromServerWithoutUpdate(mContext, mCurUuid, mHistoryEndTime, mHistoryOffset, mHistoryLimit, mHistoryCallback);
                    }

                    @Override
                    public void onWrong(String object) {}

                    @Override
                    public void onError(int errorCode, String error) {
                        MyLogger.ddLog(TAG).e("upload history: inform server failed");
                        mHistoryCallback.onError(errorCode, "更新历史失败");
                    }
                });
            }
            @Override
            public void onWrong(String object) {}

            @Override
            public void onError(int errorCode, String error) {
                mHistoryCallback.onError(errorCode, error);
            }
        });
    }

    public void getBatteryInfo(Context context, String uuid, YDBleCallback.GeneralCallback actionListener) {


        mContext = context;
        mCurUuid = uuid;
        mBatteryCallback = actionListener;               // setup callback listener

        // 设置当前操作模式
        setActionMode(11);

        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);
        String address = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);
        try {
            // An invalid Bluetooth address makes getRemoteDevice throw IllegalArgumentException.
            // It is only logged, and no callback is invoked.
            mDevice = mBleAdapter.getRemoteDevice(address);

            // A live connection is reused. Otherwise a new one is opened with autoConnect false,
            // and message 105 is queued to check the connection after CONNECT_STATUS_CHECK_PEROID.
            if ((mCurGatt != null) && mIsConnect) {
                MyLogger.ddLog(TAG).e("entry into getBatteryInfo, device is:" + mDevice.toString() + "mCurGatt has connected");
                sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
            } else {
                MyLogger.ddLog(TAG).e("entry into getBatteryInfo, device is:" + mDevice.toString() + "mCurGatt is null");
                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                mHandler.sendEmptyMessageDelayed(105, CONNECT_STATUS_CHECK_PEROID);
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        }
    }


    private void startMatchLock(Context context, String uuid, YDBleCallback.GeneralCallback actionListener) {

        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;

        // no fixed address, find the lock by scanning
        needDirectConnectAddress = null;

        // 设置当前操作模式
        setActionMode(2);

        startScanTask();

    }

    /**
     * 门锁匹配接口
     *
     * @param context
     * @param uuid
     * @param actionListener
     */
    public void matchLock(Context context, String uuid, YDBleCallback.matchLockCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mMatchLockCallback = actionListener;

        MyLogger.ddLog(TAG).e("enter matchLock: uuid is:" + uuid);

        //1. check lock is matched in local
        if (checkMatchStatus(uuid)) {
            actionListener.onSuccess("门锁已配置过");
        }


        //2. check lock bind status in server
        else {
            checkBindStatus(context, uuid, new YDBleCallback.GeneralCallback() {
                @Override
                public void onSuccess(Object... object) {
                    // checkBindStatus always passes the bind flag as the first element.
                    boolean bind = (boolean) object[0];
                    if (bind) {
                        startMatchLock(mContext, mCurUuid, new YDBleCallback.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... object) {
                                String msg = "连接成功";
                                mMatchLockCallback.onSuccess(msg);
                            }

                            @Override
                            public void onError(int errorCode, String error) {
                                mMatchLockCallback.onError(errorCode, error);
                            }
                        });
                    }
                    else {
                        silenceBindLock2User(mContext, mCurUuid, new YDBleCallback.BindLockCallback() {

                            @Override
                            public void onSuccess(Object... object) {
                                mMatchLockCallback.onSuccess("配置门锁成功");
                            }

                            @Override
                            public void onError(int errorCode, String error) {
                                mMatchLockCallback.onError(errorCode, error);
                            }

                            @Override
                            public void onProgress(int stage, String msg) {
                                mMatchLockCallback.onStage(stage, msg);
                            }
                        });

                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    mMatchLockCallback.onError(errorCode, error);
                }
            });
        }
    }

    public boolean checkMatchStatus(String uuid) {

        // The file name is built from mPhoneNum, so mPhoneNum must be set first. A lock matched
        // under a different phone number is not found.
        HashMap<String, String> addrList = (HashMap<String, String>) FileUtils.syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");

        return addrList.containsKey(uuid);
    }

    private void sendGetPwdListCommand(BluetoothGatt gatt, String uuid, String transkey) {

        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();

        mData = BleStack.constructSetDeviceStatus(uuid, transkey,
                3, map);

        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                return;
            }
        } else {
            return;
        }

        mOffset = 0;

        sendData(gatt);
    }


    private void sendDelPwdListCommand(BluetoothGatt gatt, String uuid, int pwdId, String transkey) {

        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        byte[] data;

        data = BleStack.constructPwdDeleteService(pwdId, uuid, transkey);

        mData = data;

        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                return;
            }
        } else {
            return;
        }

        mOffset = 0;

        sendData(gatt);
    }

    private void sendUpdateBleKeyList2Lock(BluetoothGatt gatt) {


        mData = BleStack.constructSyncBleKeyIdListService(mBleKeyIdList,
                mCurUuid, mCurTranskey);

        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                return;
            }
        } else {
            return;
        }

        mOffset = 0;

        sendData(gatt);
    }

    /**
     * 向服务器发送新密码
     *
     * @param context
     * @param uuid
     * @param pwdType
     * @param name
     * @param phoneNum
     * @param startTime
     * @param endTime
     * @param actionListener
     */
    public void sendNewPassword(Context context, String uuid, final int pwdType, final String name, String phoneNum, long startTime, long endTime, final YDBleCallback.GeneralCallback actionListener) {

        mHttpMethod.sendNewPwd2User(context, uuid, name, phoneNum,
                endTime, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... object) {
                        actionListener.onSuccess();
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        actionListener.onError(errorCode, error);
                    }


                    @Override
                    public void onWrong(String object) {
                    }
                });
    }

    private void checkBindStatus(Context context, String uuid, YDBleCallback.GeneralCallback actionListener) {

        MyLogger.ddLog(TAG).e("调用dark_bind时的toekn：" +
                this.getAccessToken());

        mHttpMethod.checkAndGetToken(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                boolean bind = (boolean) object[0];
                MyLogger.ddLog(TAG).e("检查token成功，"
                        + " bind is：" + bind);
                // When unbound, the server result carries a token at index 1 and a long time at
                // index 2, and both follow the flag. When bound, only the flag is forwarded.
                if (!bind) {
                    String auth_token = (String) object[1];
                    long time = (long) object[2];
                    actionListener.onSuccess(bind, auth_token, time);
                } else {
                    actionListener.onSuccess(bind);
                }
            }

            @Override
            public void onWrong(String object) {
            }

            @Override
            public void onError(int errorCode, String error) {
                actionListener.onError(errorCode, error);
            }
        });
    }


    /**
     * 从服务器获取bleKey 信息
     *
     * @param context
     * @param uuid
     * @param actionListener
     */
    public void getBleKeyFromServer(Context context, final String uuid, final YDBleCallback.GeneralCallback actionListener) {
        mHttpMethod.getBleKey(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                int errcode = (int) object[0];
                // Only errcode 0 reaches actionListener. Any other code produces neither onSuccess
                // nor onError.
                if (errcode == 0) {
                    BleKeyInfo bleKeyInfo = (BleKeyInfo) object[1];
                    MyLogger.ddLog(TAG).e("bleKeyInfo is: " + bleKeyInfo.toString());
                    actionListener.onSuccess(bleKeyInfo);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                actionListener.onError(errorCode, error);
            }


            @Override
            public void onWrong(String object) {
            }
        });
    }

    /**
     * 向锁发送添加密码命令
     *
     * @param gatt
     * @param pwd
     * @param uuid
     * @param transkey
     */
    public void sendAddPwdCommand(BluetoothGatt gatt, LockPasswordInfo pwd, String uuid, String transkey) {

        // pwd.getPermission() must be non-null, because it is read three times for this log line.
        MyLogger.ddLog(TAG).e("pwd info: pwd status is: " + pwd.getPermission().getStatus() + " start is:" + pwd.getPermission().getBegin() + " end:" + pwd.getPermission().getEnd());

        byte[] data;

        data = BleStack.constructOwnerPwdAddService(pwd, uuid, transkey);

        mData = data;

        // The UART lookup goes through mCurGatt, so mCurGatt must be non-null here.
        mUartService = mCurGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService == null) {
            Log.e(TAG, "get mUartService null");
            return;
        }

        mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartROCharatoristic == null) {
            Log.e(TAG, "get mUartROCharatoristic null");
            return;
        }

        mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        mOffset = 0;

        sendData(gatt);
    }

    /**
     * 升级固件接口
     * @param context
     * @param uuid
     * @param path
     * @param actionListener
     */
    public void updateFirmware(Context context, String uuid,
                               String path, YDBleCallback.OtaCallback actionListener) {

        BleStack.mBuffer = null;

        mContext = context;
        mCurUuid = uuid;
        mOTaFilePath = path;

        // store call back
        mOtaCallback = actionListener;

        // record the updating action mode
        setActionMode(13);

        // get lock address by uuid
        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);
        String address = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);
        MyLogger.ddLog(TAG).i("get address from deviceInfoManager" + address);
        try {
            // 1. get device from local address
            mDevice = mBleAdapter.getRemoteDevice(address);

            // 2. release the current gatt and scan for the device
            if ((mCurGatt != null) && mIsConnect) {

                if (mCurGatt != null) {
                    mCurGatt.disconnect();
                    mCurGatt.close();
                    mCurGatt = null;
                }

                MyLogger.ddLog(TAG).e("entry into updateFirmware, device is:" + mDevice.toString() + "mCurGatt has connected");
                needDirectConnectAddress = address;
                startScanTask();
            }
            else {
                if (mCurGatt != null) {
                    mCurGatt.close();
                    mCurGatt = null;
                }
                MyLogger.ddLog(TAG).e("entry into updateFirmware, device is:" + mDevice.toString() + "mCurGatt is null");
                needDirectConnectAddress = address;
                startScanTask();
            }

        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        }
    }


    /**
     * call this func after connect lock by ble success,
     * asks the lock to enter ota mode
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendOtaMode() {

        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        byte[] data;

        data = BleStack.constructSetDeviceStatus(mCurUuid, mCurTranskey,
                24, map);

        mData = data;

        // mCurGatt must already be connected, and mCurUuid and mCurTranskey must hold this lock's
        // values.
        mUartService = mCurGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService == null) {
            Log.e(TAG, "get mUartService null");
            return;
        }

        mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartROCharatoristic == null) {
            Log.e(TAG, "get mUartROCharatoristic null");
            return;
        }

        mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        mOffset = 0;

        MyLogger.ddLog(TAG).i("sendOtaMode - sendData");

        sendData(mCurGatt);
    }

    /**
     *
     * 跳出到OTA模式后，需要通过扫描去获取一次新的ota服务地址
     */
    private void getDeviceOtaAddress() {

        MyLogger.ddLog(TAG).e("已经进入OTA模式后，" + "开始查找OTA地址");

        // Mode 16 marks this scan as the search for the OTA address, separate from mode 13 used
        // before the lock switched modes.
        setActionMode(16);

        // 之前获取的ota地址无效，需要通过扫描获取新的ota地址
        needDirectConnectAddress = null;

        startScanTask();
    }

    private void updateOtaFile(BluetoothDevice device) {
        MyLogger.ddLog(TAG).e("已经进入OTA模式，" + "开始传输");

        // Mode 14 is set before either branch, so a connection opened below completes under the
        // transfer mode.
        setActionMode(14);

        try {
            // 2. connect gatt
            if ((mCurGatt != null) && mIsConnect) {
                MyLogger.ddLog(TAG).e("entry into updateOtaFile, device is:" + device.toString() + "mCurGatt has connected");
                // The DFU transfer starts here only when a connection is already live. Otherwise
                // the device is stored and connected, and this method does not start the transfer
                // itself.
                startTransData(device);
            }
            else {
                MyLogger.ddLog(TAG).e("entry into updateOtaFile, device is:" + device.toString() + "mCurGatt is null");
                mDevice = device;
                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
            }

        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startTransData(BluetoothDevice mSelectedDevice) throws Exception {

        MyLogger.ddLog(TAG).e("isDfuServiceRunning():" + isDfuServiceRunning());
        // The progress listener is registered on every call, even when the path check below
        // returns early.
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
        if (isDfuServiceRunning()) {
        }

        MyLogger.ddLog(TAG).e("设备地址：" + mSelectedDevice.getAddress()
                + "  名称是：" + mSelectedDevice.getName());

        MyLogger.ddLog(TAG).e("mOtaFileName:" + mOTaFilePath);
        // An empty path ends the update silently, and no OtaCallback is invoked here.
        if (TextUtils.isEmpty(mOTaFilePath)) {
            return;
        }

        final File otafile = new File(mOTaFilePath);
        // After DFU the lock is not kept bonded, and the DFU service shows no notification.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mSelectedDevice.getAddress()).setDeviceName(
                mSelectedDevice.getName()).setDisableNotification(true).setKeepBond(false);

        // the ota file is a zip package
        starter.setZip(Uri.fromFile(otafile), otafile.getAbsolutePath());

        // DfuService runs the transfer in the background, and progress arrives through
        // mDfuProgressListener rather than on return.
        starter.start(mContext, DfuService.class);
        MyLogger.ddLog(TAG).e("启动DfuService");
    }

    /**
     * 检查DfuService是否正在运行
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26 getRunningServices reports only the caller's own services. That is enough
        // here because DfuService belongs to this app. Integer.MAX_VALUE only lifts the result
        // limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取固件信息
     */
    private void getFirmwareInfo() {
        MyLogger.ddLog(TAG).e("开始取设备固件信息");
        setActionMode(15);

        // mDeviceInfoManger is static and is assigned in getBatteryInfo and updateFirmware, not
        // here, so it must already be set before this runs or the lookup throws a
        // NullPointerException.
        String address = mDeviceInfoManger.getAddressByUuid(mCurUuid, mPhoneNum);

        try {
            mDevice = mBleAdapter.getRemoteDevice(address);

            mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
