package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleMessage;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Drives one lock over a GATT UART link. mActionMode selects which request doSendReq builds.
 * Replies come in through receiveData.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private String TAG = "YDBleManager";

    private BluetoothGatt mCurGatt = null;            // 当前连接成功的gatt
    private Context mContext = null;
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.GeneralCallback mLongLinkCallback = null;
    private static DeviceInfoManager mDeviceInfoManger;

    private int mActionMode = 0;                      // 正在执行的动作
    private String mCurUuid = "";
    private String mCurTranskey = "";

    private int mBleKeyUsed = 0;
    private String mBleAddress = "";                      // 门锁蓝牙地址
    private byte[] mData;
    public String mEncryptKey;

    private ArrayList<Integer> mBleKeyIdList = new ArrayList<Integer>();
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<LockPasswordInfo>();

    private LockPasswordInfo mPwd = null;

    /**
     * Static, so these request ids are shared by every instance. They hold -1 until a request sets
     * them.
     */
    private static int mSeqIdAddPwd = -1;
    private static int mSeqIdDeletePwd = -1;
    private static int mSeqIdAddBlekey = -1;
    private static int mPwdId = 0;
    private long mHistoryLatestTime = 0;
    private static HttpMethod mHttpMethod = new HttpMethod();
    private boolean mForceDelPwd = false;

    private long mRspStamp = 0;

    private byte[] mReceivedData;

    private BluetoothGattService mUartService;
    private BluetoothGattCharacteristic mUartROCharatoristic = null;

    /**
     * Read position in mData for chunked writes; reset to 0 before each new message.
     */
    private int mOffset;

    private BleKeyInfo mBleKey;

    /**
     * Sends the request for the current mActionMode. Modes that return 0 early have already
     * written or queued their own frame, or hand off to an HTTP callback. The rest build mData and
     * fall through to the shared write at the end. 0 means the request was handed off, not that
     * the lock answered. -1 comes only from the shared write, when the UART service or
     * characteristic is absent.
     */
    public int doSendReq() {
        MyLogger.ddLog(TAG).e("doSendReq mActionMode:" + mActionMode);

        switch (mActionMode) {
            case 1:
                if (mBleAddress != null) {
                    MyLogger.ddLog(TAG).e("门锁已配置过");
                    // A value of 1 builds the unlock frame, which the shared write below sends. A
                    // value of 2 hands off and returns. Any other value leaves mData as it was.
                    if (mBleKeyUsed == 1) {
                        mData = BleStack.constructUnlock(mBleKey, -255, 1);
                        if (mData == null) {
                            Log.d(TAG, "sendData data" + mData);
                        }
                    } else if (mBleKeyUsed == 2) {
                        MyLogger.ddLog(TAG).e("bleKey token available");
                        sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                        return 0;
                    }
                } else {
                    MyLogger.ddLog(TAG).e("门锁尚未配置");
                    mData = BleStack.constructGetUuid();
                }
                break;

            case 2:
                mData = BleStack.constructGetUuid();
                break;

            case 10:
                mData = BleStack.constructSyncBleKeyIdListService(mBleKeyIdList, mCurUuid, mCurTranskey);
                break;

            case 6:
                long localLastTime = 0;

                // With no server history time, a fixed date is used as the lower bound. Otherwise
                // the millisecond value is cut to seconds, e.g. 1500000000000 becomes 1500000000.
                if (mHistoryLatestTime == 0) {
                    localLastTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                } else {
                    localLastTime = mHistoryLatestTime / 1000;
                }

                MyLogger.ddLog(TAG).e("服务器最新历史记录时间 mHistoryLatestTime is: " + mHistoryLatestTime);

                if (mCurTranskey != null) {
                    sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, localLastTime);
                } else {
                    MyLogger.ddLog(TAG).e("mCurTranskey为空，从服务器读取mCurTranskey");

                    // Copied into a final local so the callback below can read it. If fetching the
                    // transkey fails, no time command is sent.
                    final long lastTime = localLastTime;
                    mHttpMethod.fetchTransKey(mContext, mCurUuid, new HttpInterface.GeneralCallback() {

                        @Override
                        public void onSuccess(Object... params) {
                            int errCode = (int) params[0];
                            if (errCode == 0) {
                                String transKey = (String) params[1];
                                try {
                                    mCurTranskey = transKey;
                                    sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, lastTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                MyLogger.ddLog(TAG).e("transKey fetched");
                            }
                        }

                        @Override
                        public void onError(int errCode, String message) {
                        }

                        @Override
                        public void onWrong(String message) {

                        }
                    });
                }
                return 0;

            case 7:
                MyLogger.ddLog(TAG).e("构建配置请求");
                mData = BleStack.constructRequestConfig(1);
                break;

            case 3:
                MyLogger.ddLog(TAG).e("YD_BLE_MODE_MANAGER_PWD");

                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
                return 0;

            case 5:
                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
                return 0;

            case 4:
                sendAddPwdCommand(mCurGatt, mPwd, mCurUuid, mCurTranskey);
                return 0;

            case 11:
                sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
                return 0;

            case 12:
                MyLogger.ddLog(TAG).e("开始暗绑");
                mHttpMethod.checkAndGetToken(mContext, mCurUuid, new HttpInterface.GeneralCallback() {

                    @Override
                    public void onSuccess(Object... params) {
                        boolean isBinded = (boolean) params[0];

                        if (!isBinded) {
                            String auth_token = (String) params[1];
                            String token = null;
                            String accesstoken = mEncryptKey;
                            try {
                                token = AesUtil.cbcDecrypt(auth_token, accesstoken);

                                if (TextUtils.isEmpty(token)) {
                                    mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Server time arrives in milliseconds and is cut to seconds. Each date
                            // field is then narrowed to one byte in the order year, month, day,
                            // hour, minute, second.
                            long sys_time = (long) params[2];
                            sys_time = sys_time / 1000;

                            HashMap<Integer, byte[]> optionMap = new HashMap<Integer, byte[]>();

                            byte[] sysTimeByte = {(byte) DingUtils.getYear(sys_time), (byte) DingUtils.getMonth(sys_time), (byte) DingUtils.getDay(sys_time), (byte) DingUtils.getHour(sys_time), (byte) DingUtils.getMinute(sys_time), (byte) DingUtils.getSecond(sys_time)};
                            optionMap.put(128, sysTimeByte);
                            // The decrypted token is sent as raw bytes decoded from its hex text.
                            optionMap.put(110, BytesUtilsBE.hexString2Bytes(token));

                            MyLogger.ddLog(TAG).e("token decrypted");

                            mData = BleStack.constructCheckToken(33, optionMap);
                            // This runs inside the HTTP callback, after doSendReq has already
                            // returned, so it writes the frame itself instead of using the shared
                            // write.
                            mUartService = mCurGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));

                            if (mUartService != null) {
                                mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));

                                if (mUartROCharatoristic != null) {
                                    mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    mOffset = 0;
                                    sendData(mCurGatt);
                                    MyLogger.ddLog(TAG).e("暗绑命令已发送");
                                }
                            }
                        } else {
                            mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                        }

                    }

                    @Override
                    public void onError(int errCode, String message) {
                        mGeneralCallback.onError(errCode, message);
                    }

                    @Override
                    public void onWrong(String message) {

                    }
                });
                return 0;

            case 15:
                sendSyncVersion();
                return 0;

            case 13:
                MyLogger.ddLog(TAG).e("开始发送打开ota模式命令");
                sendOtaMode();
                break;

            case 14:
                try {
                    startTransData(mCurGatt.getDevice());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 18:
                sendLongLinkCommand();
                return 0;
            default:
                break;
        }

        // The service and characteristic are looked up again on each request. The write type is
        // set before the first chunk, and mOffset is reset so sendData starts at the beginning of
        // mData.
        mUartService = mCurGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));

            if (mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(mCurGatt);
            } else {
                return -1;
            }
        } else {
            return -1;
        }

        return 0;
    }

    /***
     * 分包发送mData，每次最多20字节
     */
    public int sendData(BluetoothGatt gatt) {
        // Clears any earlier reply before a new frame goes out.
        mReceivedData = null;

    	// Returns -1 when nothing is pending, including after the last chunk of a message has been
    	// sent.
    	if(mData != null) {
            MyLogger.ddLog(TAG).i("sendData - data:" + DingTextUtils.convertToHexString(mData) + "    offset" + mOffset);
            // Writes one chunk per call, at most 20 bytes, starting at mOffset. For a 45-byte
            // mData, successive calls write 20, 20 and 5 bytes; after the last one mData is null
            // and mOffset is 0. Exactly 20 remaining bytes take the else branch, so the message
            // finishes in that call.
            int restLen = mData.length - mOffset;
            byte[] sendbuffer = null;
            if(restLen - 20 > 0) {
                MyLogger.ddLog(TAG).i("data rest length >20");
                sendbuffer = new byte[20];
                System.arraycopy(mData, mOffset, sendbuffer, 0, 20);
                mOffset += 20;
            } else {
                MyLogger.ddLog(TAG).i("data rest length <=20");
                sendbuffer = new byte[restLen];
                System.arraycopy(mData, mOffset, sendbuffer, 0, restLen);
                mData = null;
                mOffset = 0;
            }
            MyLogger.ddLog(TAG).e("send data every is: " + BytesUtilsBE.bytes2HexString(sendbuffer));
            boolean ret = mUartROCharatoristic.setValue(sendbuffer);
            // Stays -1 when either setValue or writeCharacteristic reports failure; mOffset has
            // already advanced in that case.
            int error = -1;
            if (!ret) {
                Log.e(TAG, "uart WR charactoristic setValue error");
            } else {
                if(gatt.writeCharacteristic(mUartROCharatoristic)) {
                    error = 0;
                }
            }
            return error;
        }
        return -1;
    }

	public int receiveData(byte[] data) {
        MyLogger.ddLog(TAG).e("received ble data: " + DingTextUtils.convertToHexString(data));

        // Returns -1 when the bytes do not parse as a message. Nothing is acknowledged then.
        BleMessage cmd = BleStack.parse(data);
        if(cmd == null) {
            return -1;
        } else {
            MyLogger.ddLog(TAG).e("msg type:" + cmd.msgType + " cmd.seqId:" + cmd.seqId);
            if(cmd.msgType == 1) {         // ACK
                // ACKs are matched by seqId against the static request ids, in this order: add
                // password, add BLE key, delete password. The mode 18 result is read only when the
                // seqId matches none of them.
                if (cmd.seqId == mSeqIdAddPwd) {
                    if (mActionMode == 3 || mActionMode == 4) {
                        // A password id of 999 is not added to the local store and nothing is
                        // uploaded.
                        if (mPwdId != 999) {
                            mDeviceInfoManger.addPwd(mCurUuid, mPwd);

                            if (mActionMode == 4) {
                                // In mode 4 the list read back from the file after addPwd is
                                // uploaded, so the server receives the new password too.
                                DeviceInfoManager localInstance = DeviceInfoManager.getInstance(mContext);
                                ArrayList<LockPasswordInfo> localPwdList = localInstance.syncPwdFromFile(mCurUuid);
                                MyLogger.ddLog(TAG).e("添加密码成功，开始上传密码列表");
                                mHttpMethod.uploadPwdList2Server(mContext, mCurUuid, localPwdList, mRspStamp, new HttpInterface.GeneralCallback() {

                                    @Override
                                    public void onSuccess(Object... params) {
                                        mOperatePwdCallback.onSuccess("添加密码成功，上传密码列表到服务器成功");
                                    }

                                    @Override
                                    public void onError(int errCode, String message) {
                                        mOperatePwdCallback.onError(errCode, "添加密码成功, 上传密码列表到服务器失败");
                                    }

                                    @Override
                                    public void onWrong(String message) {

                                    }
                                });
                            }
                        }

                    }
                    return 0;
                } else if (cmd.seqId == mSeqIdAddBlekey) {
                    if (mActionMode == 7
                            || mActionMode == 12) {
                        sendRegisterFinishCommand(mCurGatt, mCurUuid, mCurTranskey);
                    } else if (mActionMode == 2) {
                        updateBleUsedState(mCurUuid);
                    } else if (mActionMode == 1) {
                        MyLogger.ddLog("").e("SENDUNLOCK");
                        sendUnlockCommand(mCurGatt, mBleKey, -255, 1);
                    }
                    return 0;
                } else if (cmd.seqId == mSeqIdDeletePwd) {
                    if (mActionMode == 5) {
                        // Removes only the first entry whose id equals mPwdId. The list is
                        // uploaded even if no entry matched.
                        for (int index = 0; index < mLockPasswords.size(); index ++) {
                            if (mLockPasswords.get(index).getId() == mPwdId) {
                                mLockPasswords.remove(index);
                                break;
                            }
                        }

                        MyLogger.ddLog(TAG).e("删除密码过程中，开始上传密码列表");

                        mHttpMethod.uploadPwdList2Server(mContext, mCurUuid, mLockPasswords, mRspStamp, new HttpInterface.GeneralCallback() {

                            @Override
                            public void onSuccess(Object... params) {
                                // A forced delete runs on the server only after the password list
                                // upload succeeds.
                                if (mForceDelPwd) {
                                    mOperatePwdCallback.onStage(0, "密码同步完成");
                                    MyLogger.ddLog(TAG).e("密码同步完成,开始强制删除");
                                    mHttpMethod.forceDeletePwdOfServer(mContext, mCurUuid, mPwdId, new HttpInterface.GeneralCallback() {

                                        @Override
                                        public void onSuccess(Object... params) {
                                            MyLogger.ddLog(TAG).e("强制删除密码成功");
                                            mOperatePwdCallback.onSuccess("密码已强制删除");
                                        }

                                        @Override
                                        public void onError(int errCode, String message) {
                                            MyLogger.ddLog(TAG).e("强制删除密码失败");
                                            mOperatePwdCallback.onError(errCode, "强制删除密码失败");
                                        }

                                        @Override
                                        public void onWrong(String message) {

                                        }
                                    });
                                } else {
                                    mOperatePwdCallback.onSuccess("密码已删除");
                                }
                            }

                            @Override
                            public void onError(int errCode, String message) {
                                mOperatePwdCallback.onError(errCode, "删除密码失败");
                            }

                            @Override
                            public void onWrong(String message) {

                            }
                        });
                    }

                    return 0;
                } else if (mActionMode == 18) {
                    if (cmd.errorCode == 0x00) {
                        MyLogger.ddLog(TAG).e("设置长连接成功");
                        mLongLinkCallback.onSuccess();
                    } else {
                        MyLogger.ddLog(TAG).e("设置长连接失败");
                        mLongLinkCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设置长连接失败");
                    }
                }

                return 0;
            } else {        // CMD
                // Every command from the lock is acknowledged before it is handled. Any non-ACK
                // message is treated as a BleCommand.
                sendAck(cmd.seqId, true);

                handleCommand((BleCommand) cmd);
                return 0;
            }
        }
    }
	
	/**
	 * Replaces mData and resets mOffset. Whatever remained of a message still being chunked is no
	 * longer sent.
	 */
	public int sendAck(int seqId, boolean ackOk) {
        byte[] ackdata = BleStack.constructAck(seqId, ackOk);
        MyLogger.ddLog(TAG).e("sendAck len=" + ackdata.length);
        mData = ackdata;
        mOffset = 0;
        sendData(mCurGatt);
        return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendUuidCommand(BluetoothGatt gatt, String uuid, String transKey) {
        // Stored first so that later commands in this session use this uuid.
        mCurUuid = uuid;

        byte[] data = BleStack.constructSendUuid(uuid, transKey);
        mData = data;
        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if(mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));

            if(mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    private void sendUtcTimeCommand(BluetoothGatt gatt, String uuid, String transKey, long localLastTime) {
        byte[] data = BleStack.constructGetUtcTime(uuid, transKey, localLastTime);
        mData = data;
        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if(mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if(mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;

                // The write is delayed by 1000 ms and goes to mCurGatt, not to the gatt argument.
                // It sends whatever mData holds when it runs, so a frame built in between would be
                // sent in place of this one.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendData(mCurGatt);
                    }
                }, 1000);
            }
        }
    }

    public void sendBatteryCommand(BluetoothGatt gatt, String cloudUuid, String cloudTransKey) {
        // An empty option map is passed, so the frame carries only the status code.
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        byte[] data = BleStack.constructSetDeviceStatus(cloudUuid, cloudTransKey, 0x15, map);
        MyLogger.ddLog(TAG).e("data is: " + BytesUtilsBE.bytes2HexString(data));
        mData = data;
        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if(mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if(mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                // Delayed by 1000 ms like the UTC time command, but this one writes to the gatt
                // given here.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendData(gatt);
                    }
                }, 1000);
            }
        }
    }
}
