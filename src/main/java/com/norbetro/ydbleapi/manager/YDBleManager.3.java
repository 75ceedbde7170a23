package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.R;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleCmdBatteryRet;
import com.norbetro.ydbleapi.stack.BleCmdEncryptRet;
import com.norbetro.ydbleapi.stack.BleCmdPostDeviceRet;
import com.norbetro.ydbleapi.stack.BleCmdRequestConfigRet;
import com.norbetro.ydbleapi.stack.BleCmdSendUuidRet;
import com.norbetro.ydbleapi.stack.BleCmdSignErrorRet;
import com.norbetro.ydbleapi.stack.BleCmdUnlockRet;
import com.norbetro.ydbleapi.stack.BleCmdUuidRet;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 门锁通用接口
 */
@TargetApi(18)
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    // 日志的TAG
    private String TAG = "YDBleManager";

    /**设备状态 **/
    private BluetoothGatt mCurGatt = null;
    private Context mContext = null;


    /**与各个界面交互的接口 **/
    private YDBleCallback.BindLockCallback mBindMethodCallback=null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.HistoryCallback mHistoryCallback = null;
    private YDBleCallback.GeneralCallback mBatteryCallback = null;

    /**
     * Chooses how each reply is handled. handleCommand branches on modes 1, 2, 3, 5, 6, 7, 11, 12
     * and 13; in any other mode a reply is ignored or only logged.
     */
    private int mActionMode = 0;

    private LockerInfo mBindLockerInfo;
    private BleKeyInfo mBleKey;

    /**
     * Reset to 0, together with mConnectTimes2, only when the server accepts a connection log.
     */
    private int mConnectTimes = 0;

    private boolean mOpenLockIsSuccess = false;


    private String mPhoneNum;
    /****密码操作的时候用到的 **/
    private List<Integer> mPwdIdList = new ArrayList<>();
    /**
     * Static, so the value is shared by all instances. It is set from lock replies and read by the
     * delayed delete in mode 5.
     */
    private static int mPwdId = 0;
    /****操作所用的Uuid **/
    private String mCurUuid = "";
    /****操作的时候动态码 **/
    private String mCurTranskey = "";
    /****操作的时候获取的秘钥key **/
    private String mCurtransSecretKey;
    /****历史记录列表返回分批传输记录条数   *****/
    private static int mHistoryNum = -1;
    /****每包蓝牙传输历史记录包括的条数  *****/
    public static int MAX_PACKET_ITEM_NUM = 40;

    /**
     * Filled packet by packet during history sync, then merged with the stored history on the last
     * packet.
     */
    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<>();
    /**
     * Filled across password-list packets until it reaches the size of mPwdIdList.
     */
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<>();
    private static HttpMethod mHttpMethod = new HttpMethod();
    //连接日志
    private int mConnectTimes2 = 0;
    /**
     * Pending password whose id and stage are filled in when the lock reports an add result.
     */
    private LockPasswordInfo mPwd=null;


    private long mRspStamp = 0;
    /**
     * When set, the next successful password-list upload in mode 3 also fetches passwords from the
     * server, and the flag is then cleared.
     */
    private boolean mIsGetPasswordFromServer = false;
    /**
     * Query arguments passed to getOpenDoorHistoryFromServerWithoutUpdate once a history sync
     * completes.
     */
    private long mHistoryEndTime = 0;
    private int mHistoryOffset = 0;
    private int mHistoryLimit = 0;


    /**
     * 处理门锁返回的命令
     *
     * @param cmd 门锁返回的命令
     */
    private void handleCommand(BleCommand cmd) {
        MyLogger.ddLog(TAG).e("start handleCommand cmd.cmdid is: " + cmd.cmdid);
        // Commands are dropped while there is no current GATT connection. The casts below rely on
        // the stack building the subclass that matches cmdid; a mismatch throws
        // ClassCastException.
        if (null == mCurGatt || null == cmd) {
            return;
        }

        // cmdid selects the reply type. Ids not listed here fall to default and are ignored.
        switch (cmd.cmdid) {

            case 5: // uuid返回
                BleCmdUuidRet uuidCmd = (BleCmdUuidRet) cmd;
                MyLogger.ddLog(TAG).e("handleCommand on Uuid Return, errorCode=" + uuidCmd.errorCode + " uuid=" + uuidCmd.uuid);
                MyLogger.ddLog(TAG).e("mActionMode is: " + mActionMode);
                if (uuidCmd.errorCode == 0) {
                    // A success code with an empty UUID is still treated as a configuration
                    // failure. A nonzero errorCode falls through to break with no callback.
                    if (TextUtils.isEmpty(uuidCmd.uuid)) {
                        mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "获取uuid失败");
                        return;
                    }

                    // In mode 1, a matching UUID leads to fetching and sending a BLE key. In mode
                    // 2, it only records the address and reports success.
                    if (mActionMode == 1) {
                        MyLogger.ddLog(TAG).e("开锁配置过程中，比较uuid， mCurUuid is: " + mCurUuid + "  获得的uuid is: " + uuidCmd.uuid);
                        // The lock's UUID must equal the one the operation targets. Otherwise the
                        // flow stops with a config error and no address is written.
                        if (mCurUuid.equals(uuidCmd.uuid)) {
                            HashMap<String, String> addrList = (HashMap<String, String>) FileUtils
                                    .syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");

                            if (addrList.containsValue(mCurUuid)) {
                                addrList.remove(mCurUuid);
                            }
                            // Records the device address for this UUID in the per-phone file
                            // mPhoneNum + "_uuid_addr", replacing any earlier address stored under
                            // the same key.
                            addrList.put(mCurUuid, mCurGatt.getDevice().getAddress());
                            FileUtils.syncHashMapToFile(mContext, addrList, mPhoneNum + "_uuid_addr");
                            // Only a server errorCode of 0 leads to sending the key. Other codes
                            // end the flow with no callback.
                            mHttpMethod.getBleKey(mContext, uuidCmd.uuid, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    int errorCode = (int) data[0];
                                    if (errorCode == 0) {
                                        mBleKey = (BleKeyInfo) data[1];
                                        sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                                    }
                                }

                                @Override
                                public void onError(int code, String error) {
                                    mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "配置设备失败");

                                }

                                @Override
                                public void onWrong(String error) {

                                }
                            });
                        } else {
                            mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "门锁匹配错误");
                        }

                    } else if (mActionMode == 2) {
                        MyLogger.ddLog(TAG).e("mCurUuid is:" + mCurUuid);
                        MyLogger.ddLog(TAG).e("uuidCmd.uuid is:" + uuidCmd.uuid);

                        if (mCurUuid.equals(uuidCmd.uuid)) {
                            HashMap<String, String> addrList = (HashMap<String, String>) FileUtils
                                    .syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");

                            if (addrList.containsValue(mCurUuid)) {
                                addrList.remove(mCurUuid);
                            }
                            addrList.put(mCurUuid, mCurGatt.getDevice().getAddress());
                            FileUtils.syncHashMapToFile(mContext, addrList, mPhoneNum + "_uuid_addr");
                            mGeneralCallback.onSuccess("恭喜您，配置成功啦");
                        } else {
                            mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "配置设备失败");
                            // The connection log is posted to mHandler. Its counters are cleared
                            // only when the server accepts the entry, so a failed upload keeps the
                            // counts.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MyLogger.ddLog(TAG).i("connectionLog - 配置失败");
                                    mHttpMethod.connectionLog(mContext, mCurUuid, 2, mConnectTimes2, 0, "配置门锁不对", new HttpInterface.GeneralCallback() {
                                        @Override
                                        public void onSuccess(Object... data) {
                                            Log.i("connectionLog", "配置失败 -- onSuccess");
                                            mConnectTimes = 0;
                                            mConnectTimes2 = 0;
                                        }

                                        @Override
                                        public void onError(int code, String error) {
                                            Log.i("connectionLog", "配置失败 -- onError " + code + " " + error);

                                        }

                                        @Override
                                        public void onWrong(String error) {
                                            Log.i("connectionLog", "配置失败 -- onWrong");

                                        }
                                    });
                                }
                            });


                        }
                    } else {
                        MyLogger.ddLog(TAG).e("no branch:");
                    }

                }
                break;

            case 129: // 门锁配置信息返回
                MyLogger.ddLog(TAG).e("门锁配置信息:" + cmd.lockInfoType);
                // lockInfoType 2 carries the lock's configuration, which is copied into a new
                // LockerInfo. Type 1 acknowledges the UUID sent earlier.
                if (cmd.lockInfoType == 2) {
                    BleCmdRequestConfigRet requestConfigCmd = (BleCmdRequestConfigRet) cmd;
                    mBindLockerInfo = new LockerInfo();
                    mBindLockerInfo.setSn(requestConfigCmd.device_sn);
                    mBindLockerInfo.setMac(requestConfigCmd.device_mac);
                    mBindLockerInfo.setModelName(requestConfigCmd.device_model);
                    mBindLockerInfo.setHardware_version(requestConfigCmd.hardware_version);
                    mBindLockerInfo.setProtocol_version(requestConfigCmd.protocol_version);
                    mBindLockerInfo.setHas_super(requestConfigCmd.has_super);
                    mBindLockerInfo.setFactory_state(requestConfigCmd.factory_state);
                    mBindLockerInfo.setApp_version(requestConfigCmd.app_version);
                    mBindLockerInfo.setZigbee_version(requestConfigCmd.zigbee_version);

                    Log.d(TAG, "mBindLockerInfo:" + mBindLockerInfo.getSn() + "mac:" + mBindLockerInfo.getMac() + "modelname:" + mBindLockerInfo.getModelName() + "factory sn:" + mBindLockerInfo.getFactory_state());
                    // Only modes 7 and 12 go on to ask the server for a UUID and transfer secrets.
                    // Other modes just keep the LockerInfo.
                    if (mActionMode == 7 || mActionMode == 12) {

                        mHttpMethod.getServerUuid(mContext, mCurUuid,
                                mBindLockerInfo, new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... data) {
                                        int errorCode = (int) data[0];
                                        if (errorCode == 0) {
                                            UuidAndSecretInfo uuidAndSecretInfo = (UuidAndSecretInfo) data[1];
                                            // Both values are kept for later commands, and the
                                            // UUID is sent together with mCurtransSecretKey.
                                            mCurTranskey = uuidAndSecretInfo.getTrans_secret();
                                            mCurtransSecretKey = uuidAndSecretInfo.getTrans_secret_key();
                                            MyLogger.ddLog(TAG).e("mCurTranskey and mCurtransSecretKey received");
                                            sendUuidCommand(mCurGatt, uuidAndSecretInfo.getUuid(), mCurtransSecretKey);
                                        } else if (errorCode == 4002) {
                                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, mContext.getString(R.string.accessToken_invalid));
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        if (errorCode == 4001) {
                                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);

                                        } else {
                                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                        }
                                    }

                                    @Override
                                    public void onWrong(String error) {

                                    }
                                });
                    }
                } else if (cmd.lockInfoType == 1) {
                    Log.d(TAG, "发送uuid成功");
                    // After the ack, mode 7 registers the device with the server and then binds it
                    // to the user. Mode 12 instead fetches the server time and sends it to the
                    // lock.
                    if (mActionMode == 7) {
                        BleCmdSendUuidRet bleCmdRet = (BleCmdSendUuidRet) cmd;
                        if (bleCmdRet.errorCode == 0) {
                            mHttpMethod.deviceRegisterOk(mContext, mCurUuid,"ok", new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    int errorCode = (int) data[0];
                                    if (errorCode == 0) {
                                        bindUserDevice();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    if (errorCode == 4001) {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);

                                    } else {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                    }
                                }

                                @Override
                                public void onWrong(String error) {

                                }
                            });
                        }
                    } else if (mActionMode == 12) {
                        MyLogger.ddLog(TAG).e("暗绑进程：开始取系统时间并且发送给设备");
                        mHttpMethod.fetchServerTime(mContext, new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... data) {
                                int errorCode = (int) data[0];
                                if (errorCode == 0) {
                                    // fetchServerTime returns the time as a long. getServerTime in
                                    // the history flow returns a string that must be parsed.
                                    long utcTime = (long) data[1];
                                    sendUtcTimeCommand(mCurGatt, mCurUuid, mCurTranskey, utcTime);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                if (errorCode == 4001) {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);

                                } else {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                }
                            }

                            @Override
                            public void onWrong(String error) {

                            }
                        });
                    }

                }

                break;
            case 145:
                BleCmdEncryptRet bleCmdRet = (BleCmdEncryptRet) cmd;
                long timestamp = bleCmdRet.timeStamp;
                // Precondition: mCurUuid must have at least 10 characters, or substring throws
                // StringIndexOutOfBoundsException. The part from index 10 on is the counter prefix
                // passed to decryptData, together with the reply's timestamp and mCurTranskey.
                String counterPrefix = mCurUuid.substring(10);
                MyLogger.ddLog(TAG).e("error code  is: " + bleCmdRet.errorCode);
                if (mActionMode == 7) {
                    sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
                } else if (mActionMode == 12) {
                    MyLogger.ddLog(TAG).e("向锁发送电量请求");
                    try {
                        // Blocks the calling thread for 500 ms before asking for the battery
                        // level. The other modes send the request at once.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
                } else if (mActionMode == 13) {
                    if (bleCmdRet.encryptData != null) {
                        MyLogger.ddLog(TAG).e("进入OTA模式返回结果");
                        // Decrypts the reply, then requests the OTA address on mHandler after 300
                        // ms.
                        StackL2.decryptData(bleCmdRet.encryptData, counterPrefix, timestamp, mCurTranskey);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getDeviceOtaAddress();
                            }
                        }, 300);

                    } else {
                        MyLogger.ddLog(TAG).i("bleCmdRet.encryptData is null");
                    }
                }

                break;
            case 134: // 设备上报的加密数据
                BleCmdPostDeviceRet postDeviceRet = (BleCmdPostDeviceRet) cmd;
                long time = postDeviceRet.timeStamp;
                // Same rule as for encrypted replies: the UUID from index 10 on is the decryption
                // prefix, so mCurUuid must be at least 10 characters long.
                String uuid = mCurUuid.substring(10);
                MyLogger.ddLog(TAG).e("接收到post_device_data 数据" + postDeviceRet.toString());
                HashMap<Integer, byte[]> data = null;
                if (postDeviceRet.encryptData != null) {
                    data = StackL2.decryptData(postDeviceRet.encryptData, uuid, time, mCurTranskey);
                }

                if (data != null) {
                    // Key 16 is the battery reading, and the next step depends on the mode. Mode 7
                    // uploads it, resets the BLE token and sends the new key. Mode 12 uploads it
                    // and sends the register-finish command. Mode 11 reports it through
                    // mBatteryCallback.
                    if (data.containsKey(16)) { // 电量
                        BleCmdBatteryRet batteryRet = new BleCmdBatteryRet(cmd.seqId, data);
                        if (mActionMode == 7) {
                            MyLogger.ddLog(TAG).e("向服务器上传电量" + batteryRet.battery);
                            mHttpMethod.uploadBattery(mContext, mBindLockerInfo, mCurUuid, batteryRet.battery, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {

                                    int errorCode = (int) data[0];
                                    if (errorCode == 0) {
                                        MyLogger.ddLog(TAG).e("服务器生成蓝牙钥匙");
                                        mHttpMethod.resetBleToken(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                                            @Override
                                            public void onSuccess(Object... data) {

                                                int code = (int) data[0];
                                                if (code == 0) {
                                                    if (mActionMode == 7 || mActionMode == 12) {
                                                        BleKeyInfo bleKeyInfo = (BleKeyInfo) data[1];
                                                        MyLogger.ddLog(TAG).e("bleKeyInfo is: " + bleKeyInfo.toString());
                                                        bleKeyInfo.setUuid(mCurUuid);
                                                        bleKeyInfo.setAddress(mCurGatt.getDevice().getAddress());
                                                        bleKeyInfo.setTransKey(mCurTranskey);
                                                        if (mActionMode == 7 || mActionMode == 12) {
                                                            // In modes 7 and 12 the key is marked default (1).
                                                            bleKeyInfo.setIs_default(1);
                                                        } else {
                                                            bleKeyInfo.setIs_default(0);
                                                        }
                                                        MyLogger.ddLog(TAG).e("向门锁下发牙钥匙, mCurGatt is: " + String.valueOf(mCurGatt));
                                                        sendBleKeyCommand(mCurGatt, bleKeyInfo, mCurUuid, mCurTranskey);
                                                    } else if (mActionMode == 1) {
                                                        ArrayList<OpenDoorHistoryInfo> listdata = DeviceInfoManager.getInstance(mContext).syncHistoryFromFile(mCurUuid);
                                                        long localLastTime;
                                                        if (listdata == null || listdata.size() == 0) {
                                                            // With no stored history, the lock is asked for
                                                            // records since a fixed start date.
                                                            localLastTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                                                        } else {
                                                            // Same scaling as in history sync: the time of the
                                                            // first stored entry, divided by 1000.
                                                            localLastTime = listdata.get(0).getTime() / 1000;

                                                        }
                                                        sendTimeCommand(mCurGatt, mCurUuid,
                                                                mCurTranskey, localLastTime);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(int code, String error) {
                                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                                            }

                                            @Override
                                            public void onWrong(String error) {
                                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                                            }
                                        });


                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    if (errorCode == 4001) {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);

                                    } else {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                    }
                                }

                                @Override
                                public void onWrong(String error) {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                                }
                            });
                        } else if (mActionMode == 12) {
                            MyLogger.ddLog(TAG).e("暗绑过程中向服务器上传电量" + batteryRet.battery);
                            mHttpMethod.uploadBattery(mContext, mBindLockerInfo, mCurUuid, batteryRet.battery, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    MyLogger.ddLog(TAG).e("暗绑过程中向服务器上传电量结束");
                                    int errorCode = (int) data[0];
                                    if (errorCode == 0) {
                                        MyLogger.ddLog(TAG).e("向锁发送注册完成命令");
                                        sendRegisterFinishCommand(mCurGatt, mCurUuid, mCurTranskey);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    if (errorCode == 4001) {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);

                                    } else {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                    }
                                }

                                @Override
                                public void onWrong(String error) {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);

                                }
                            });
                        } else if (mActionMode == 11) {
                            mHttpMethod.uploadBattery(mContext, mBindLockerInfo, mCurUuid, batteryRet.battery, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    // The battery value reaches mBatteryCallback on any server
                                    // success, whatever errorCode the server returns.
                                    mBatteryCallback.onSuccess(0, batteryRet.battery + "");
                                }

                                @Override
                                public void onError(int code, String error) {
                                    mBatteryCallback.onError(code, error);
                                }

                                @Override
                                public void onWrong(String error) {
                                }
                            });
                        }

                    } else if (data.containsKey(164)) { // 蓝牙钥匙id列表
                        // The lock's BLE key id list is uploaded as parsed, and the result goes to
                        // mGeneralCallback.
                        List<Integer> bleIdList = StackL2.parsePwdIdList(data.get(164));
                        mHttpMethod.uploadBleKeyIdList2Server(mContext, mCurUuid, bleIdList, new YDBleCallback.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... data) {
                                mGeneralCallback.onSuccess();
                            }

                            @Override
                            public void onError(int code, String error) {
                                mGeneralCallback.onError(code, error);
                            }
                        });
                    } else if (data.containsKey(68)) { // 密码id列表
                        // Replaces the id list. Its size becomes the target count for the password
                        // packets that follow.
                        mPwdIdList = StackL2.parsePwdIdList(data.get(68));
                        MyLogger.ddLog(TAG).e("mPwdIdList size:" + mPwdIdList.size());
                    } else if (data.containsKey(71)) { // 密码列表
                        MyLogger.ddLog(TAG).e("密码列表返回结果:");
                        ArrayList<LockPasswordInfo> pwdList = StackL2.parsePwdList(data.get(71));

                        if (pwdList != null) {
                            MyLogger.ddLog(TAG).e("pwdList size:" + pwdList.size());
                            mLockPasswords.addAll(pwdList);
                        }

                        MyLogger.ddLog(TAG).e("mLockPasswords size:" + mLockPasswords.size() + " mPwdIdList size is: " + mPwdIdList.size());
                        // Password packets accumulate until their total equals the id list from
                        // the key-68 reply, so that reply must arrive first. With zero ids, an
                        // empty list completes at once. Nothing is uploaded or deleted before the
                        // counts match.
                        if (mLockPasswords.size() == mPwdIdList.size()) {

                            // Every collected password is marked with operation 1 and stage 3
                            // before it is handed on.
                            for (int i = 0; i < mLockPasswords.size(); i++) {
                                mLockPasswords.get(i).setOperation(1);
                                mLockPasswords.get(i).setOperation_stage(3);
                            }

                            if (mActionMode == 3) {
                                mHttpMethod.uploadPwdList2Server(mContext, mCurUuid,
                                        mLockPasswords, time, new HttpInterface.GeneralCallback() {
                                            @Override
                                            public void onSuccess(Object... data) {
                                                mOperatePwdCallback.onStage(0, "密码列表已经更新");

                                                // The server fetch runs once, and only after the
                                                // upload succeeds. The flag is cleared first so a
                                                // later upload does not repeat it.
                                                if (mIsGetPasswordFromServer) {
                                                    mIsGetPasswordFromServer = false;
                                                    getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
                                                }
                                            }

                                            @Override
                                            public void onError(int code, String error) {
                                                mOperatePwdCallback.onStage(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                                            }

                                            @Override
                                            public void onWrong(String error) {

                                            }
                                        });
                            } else if (mActionMode == 5) {
                                MyLogger.ddLog(TAG).e("取得锁里的密码列表，开始删除指定密码， pwdid is：" + mPwdId);
                                // Mode 5 deletes mPwdId on mHandler, 500 ms after the full list is
                                // in.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendDelPwdListCommand(mCurGatt, mCurUuid, mPwdId, mCurTranskey);
                                    }
                                }, 500);
                            }
                        }
                    } else if (data.containsKey(113)) { // 开门历史记录
                        byte[] historyArray = data.get(113);
                        MyLogger.ddLog(TAG).e("历史记录列表返回结果: " + BytesUtilsBE.byte2HexStr(historyArray));
                        byte[] input = data.get(241);
                        // Key 241 must come with key 113 and hold at least two bytes. A missing
                        // entry throws NullPointerException, and a shorter one throws
                        // ArrayIndexOutOfBoundsException. A count of 0 marks the last packet of
                        // the batch.
                        int number = BytesUtilsBE.getShort(input[0], input[1]);
                        MyLogger.ddLog(TAG).e("本次返回记录条数：" + number);
                        // Only the first packet of a batch sets mHistoryNum. The value -1 means
                        // "not yet set", and later packets leave it alone.
                        if (mHistoryNum == -1) {
                            mHistoryNum = number;
                        }

                        ArrayList<OpenDoorHistoryInfo> historylist = StackL2.parseHistoryList2(historyArray);

                        if (historylist != null) {
                            mOpenDoorHistory.addAll(historylist);
                        }

                        if (number == 0) { //发送完成全部历史记录包
                            // Later code reads get(0) of the stored list as the latest local time.
                            // So the received batch is reversed and placed ahead of the entries
                            // already on file before the merged list is written back.
                            Collections.reverse(mOpenDoorHistory);
                            //先获取到本地的历史记录，然后再和新获取的历史记录拼起来
                            mOpenDoorHistory.addAll(DeviceInfoManager.getInstance(mContext).syncHistoryFromFile(mCurUuid));
                            DeviceInfoManager.getInstance(mContext).syncHistoryToFile(mOpenDoorHistory, mCurUuid);
                            if (mActionMode == 6) {
                                // mHistoryNum holds the count from the first packet of this batch.
                                // When it equals MAX_PACKET_ITEM_NUM (40) the batch was full, so
                                // another batch is requested, starting from the newest stored
                                // time. Any other count ends the sync.
                                if (mHistoryNum == MAX_PACKET_ITEM_NUM) {//历史记录连续传输
                                    MyLogger.ddLog(TAG).e("本次大包同步完成，再请求下个大包");
                                    ArrayList<OpenDoorHistoryInfo> listdata = DeviceInfoManager.getInstance(mContext).syncHistoryFromFile(mCurUuid);
                                    long localLastTime;
                                    if (listdata == null || listdata.size() == 0) {
                                        localLastTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                                    } else {
                                        // The stored time is divided by 1000 before it goes to the
                                        // lock. For example, 1500000000123 becomes 1500000000,
                                        // because integer division drops the remainder.
                                        localLastTime = listdata.get(0).getTime() / 1000;
                                    }
                                    MyLogger.ddLog(TAG).e("本次大包同步完成，再请求下个大包,localLastTime is: " + localLastTime);
                                    long finalLocalLastTime = localLastTime;
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendTimeCommand(mCurGatt, mCurUuid,
                                                    mCurTranskey, finalLocalLastTime);
                                        }
                                    }, 500);
                                    // Reset to -1 so the first packet of the next batch sets the
                                    // count again. The return skips the server upload until the
                                    // last batch is in.
                                    mHistoryNum = -1;
                                    return;
                                } else {
                                    // Clears the stack's shared receive buffer once the sync ends
                                    // without another batch.
                                    BleStack.mBuffer = null;
                                    if (mActionMode == 6) {
                                        if (mHistoryCallback != null) {
                                            mHistoryCallback.onStage(Constants.YD_BLE_ERROR_CODE_SUCCESS, "同步历史记录成功");
                                        }
                                    }
                                }
                                MyLogger.ddLog(TAG).e("所有历史记录同步完成，开始上传服务器");
                                mHttpMethod.getLatestHistoryTimeStampFromServer(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... data) {
                                        int errorCode = (int) data[0];
                                        if (errorCode == 0) {
                                            long time = (long) data[1];
                                            MyLogger.ddLog(TAG).e("把新的历史记录上传到服务器" + mOpenDoorHistory.size());
                                            if (mOpenDoorHistory != null && mOpenDoorHistory.size() > 0) {
                                                int pos = 0;
                                                // Finds the first merged entry newer than the
                                                // server's latest time, then uploads from there to
                                                // the end of the list.
                                                for (int i = 0; i < mOpenDoorHistory.size(); i++) {
                                                    if (mOpenDoorHistory.get(i).getTime() > time) {
                                                        pos = i;
                                                        break;
                                                    }
                                                }
                                                List<OpenDoorHistoryInfo> newList = mOpenDoorHistory.subList(pos, mOpenDoorHistory.size());

                                                Gson gson = new Gson();
                                                MyLogger.ddLog(TAG).e("上传的历史记录数据：" + gson.toJson(newList));
                                                uploadHistory2Server(gson.toJson(newList));
                                            } else {
                                                MyLogger.ddLog(TAG).e("没有要上传的历史记录数据");
                                                if (mActionMode == 2) {
                                                    mGeneralCallback.onSuccess();
                                                }
                                            }

                                            MyLogger.ddLog(TAG).e("向锁发送删除锁里的旧的记录的命令");
                                            // The server time is compared unscaled against entry
                                            // times above, but is divided by 1000 for the lock,
                                            // the same scaling used for sendTimeCommand.
                                            sendDeleteHistoryCommand(mCurGatt, mCurUuid, mCurTranskey, time / 1000);
                                            getOpenDoorHistoryFromServerWithoutUpdate(mContext, mCurUuid, mHistoryEndTime, mHistoryOffset, mHistoryLimit, mHistoryCallback);


                                        } else if (errorCode == 1004) {
                                            // For server code 1004, the fixed start date is used
                                            // in place of the server's latest time, so every entry
                                            // after it is uploaded.
                                            long time = DingUtils.date2TimeStamp("20010101", "yyyymmdd");

                                            if (mOpenDoorHistory != null && mOpenDoorHistory.size() > 0) {
                                                int pos = 0;
                                                for (int i = 0; i < mOpenDoorHistory.size(); i++) {
                                                    if (mOpenDoorHistory.get(i).getTime() > time) {
                                                        pos = i;
                                                        break;
                                                    }
                                                }
                                                List<OpenDoorHistoryInfo> newList = mOpenDoorHistory.subList(pos, mOpenDoorHistory.size());

                                                Gson gson = new Gson();
                                                uploadHistory2Server(gson.toJson(newList));
                                            } else {
                                                if (errorCode == 4001) {
                                                    mHistoryCallback.onError(errorCode, "token 无效");

                                                } else if (errorCode == 1002) {
                                                    mHistoryCallback.onError(errorCode, "网络连接错误");
                                                } else {
                                                    mHistoryCallback.onError(errorCode, "上传开门历史记录失败");

                                                }
                                            }
                                        }

                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        mHistoryCallback.onError(code, "上传开门历史记录失败");

                                    }

                                    @Override
                                    public void onWrong(String error) {

                                    }
                                });
                            } else if (mActionMode == 1) {
                                mHttpMethod.getServerTime(mContext, new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... data) {
                                        int errorCode = (int) data[0];
                                        if (errorCode == 0) {
                                            String time = (String) data[1];
                                            Long timeStamp = Long.parseLong(time);
                                            sendUtcTimeCommand(mCurGatt, mCurUuid, mCurTranskey, timeStamp);
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        mGeneralCallback.onError(code, "get server time failed");
                                    }

                                    @Override
                                    public void onWrong(String error) {

                                    }
                                });
                            }


                        }
                    } else if (data.containsKey(47)) { // 固件版本信息
                        MyLogger.ddLog(TAG).e("取得了固件版本信息，开始解析数据");
                        // Key 47 holds a nested map. Keys 46, 51, 52 and 53 become the protocol,
                        // hardware, app and zigbee version strings. A missing or empty field is
                        // uploaded as an empty string.
                        HashMap<Integer, byte[]> tempDate = StackL2.parseMap(data.get(47));
                        String protocol_version = "";
                        String hardware_version = "";
                        String app_version = "";
                        String zigbee_version = "";
                        if (tempDate.containsKey(46)) {
                            byte[] arrays = tempDate.get(46);
                            if (arrays != null && arrays.length > 0) {
                                // new String without a charset uses the platform default, which is
                                // UTF-8 on Android.
                                protocol_version = new String(arrays);
                                Log.d(TAG, "protocolVersion:" + protocol_version);

                            }
                        }

                        if (tempDate.containsKey(51)) {
                            byte[] arrays = tempDate.get(51);
                            if (arrays != null && arrays.length > 0) {
                                hardware_version = new String(arrays);
                                Log.d(TAG, "hardwareVersion:" + hardware_version);

                            }
                        }

                        if (tempDate.containsKey(52)) {
                            byte[] arrays = tempDate.get(52);
                            if (arrays != null && arrays.length > 0) {
                                app_version = new String(arrays);
                                Log.d(TAG, "appVersion:" + app_version);

                            }
                        }

                        if (tempDate.containsKey(53)) {
                            byte[] arrays = tempDate.get(53);
                            if (arrays != null && arrays.length > 0) {
                                zigbee_version = new String(arrays);
                                Log.d(TAG, "zigbeeVersion:" + zigbee_version);

                            }
                        }
                        uploadFirmwareInfo(app_version, zigbee_version, hardware_version, protocol_version);
                    } else {
                        // Post-device data with none of the keys above is handled as registration
                        // finish. The UUID-to-address mapping is written first. Then mode 12
                        // confirms registration and reports bind success, while mode 7 updates the
                        // BLE key's used state.
                        HashMap<String, String> addrList = (HashMap<String, String>) FileUtils
                                .syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");
                        if (addrList.containsValue(mCurUuid)) {
                            addrList.remove(mCurUuid);
                        }
                        addrList.put(mCurUuid, mCurGatt.getDevice().getAddress());
                        FileUtils.syncHashMapToFile(mContext, addrList, mPhoneNum + "_uuid_addr");
                        MyLogger.ddLog(TAG).e("registFinish");
                        if (mActionMode == 12) {//暗绑进程
                            mHttpMethod.deviceRegisterOk(mContext, mCurUuid,"ok", new HttpInterface.GeneralCallback() {

                                @Override
                                public void onSuccess(Object... data) {
                                    int errorCode = (int) data[0];
                                    MyLogger.ddLog(TAG).e("registFinish errorCode" + errorCode);

                                    if (errorCode == 0) {
                                        mBindMethodCallback.onSuccess(Constants.YD_BLE_PROGRESS_CODE_BIND_SUCCESS, "设备绑定成功");
                                    }
                                }

                                @Override
                                public void onError(int code, String error) {

                                }

                                @Override
                                public void onWrong(String error) {

                                }
                            });

                        } else if (mActionMode == 7) {

                            mHttpMethod.updateBleUsedState(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    mBindMethodCallback.onSuccess();
                                }

                                @Override
                                public void onError(int code, String error) {
                                    mBindMethodCallback.onError(code, error);
                                }

                                @Override
                                public void onWrong(String error) {

                                }
                            });
                        }
                    }
                }
                break;

            case 139: // 远程服务应答
                MyLogger.ddLog(TAG).e("进入BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP");
                BleCmdEncryptRet cmdEncryptRet = (BleCmdEncryptRet) cmd;
                mRspStamp = cmdEncryptRet.timeStamp;
                // Decrypted with the same prefix, timestamp and transfer key as post-device data.
                // mRspStamp keeps this reply's timestamp.
                HashMap<Integer, byte[]> remoteData = StackL2.decryptData(cmdEncryptRet.encryptData, mCurUuid.substring(10), cmdEncryptRet.timeStamp, mCurTranskey);
                if (remoteData.containsKey(94)) { // 蓝牙钥匙变更
                    // Key 130 holds the lock's command id, which is echoed back in
                    // sendRemoteRspCommand.
                    int cmdId = BytesUtilsBE.byteInt(remoteData.get(130));
                    byte[] keyInfo = remoteData.get(94);
                    int result = BytesUtilsBE.getShort(keyInfo[0], keyInfo[1]);
                    MyLogger.ddLog("111").e("blekeyError:" + result);
                    // Both 1000 and 1101 count as success for a key change. Any other result is
                    // neither acknowledged nor reported.
                    if (result == 1000 || result == 1101) {
                        MyLogger.ddLog(TAG).e("添加完蓝牙钥匙后，更新钥匙状态");
                        mHttpMethod.updateBleUsedState(mContext, mCurUuid, new HttpInterface.GeneralCallback() {

                            @Override
                            public void onSuccess(Object... data) {

                            }

                            @Override
                            public void onError(int code, String error) {
                                mGeneralCallback.onError(code, error);
                            }

                            @Override
                            public void onWrong(String error) {

                            }
                        });
                        sendRemoteRspCommand(mCurGatt, mCurUuid, mCurTranskey, cmdId, 0, 1);
                    }
                } else if (remoteData.containsKey(87)) {
                    int cmdId = BytesUtilsBE.byteInt(remoteData.get(130));
                    byte[] pwdInfo = remoteData.get(87);
                    // Needs at least four bytes: the result code from bytes 0-1 and the password
                    // id from bytes 2-3. The id goes into the static mPwdId and, when a pending
                    // mPwd exists, is copied onto it with stage 3 before the result is checked.
                    int result = BytesUtilsBE.getShort(pwdInfo[0], pwdInfo[1]);
                    mPwdId = BytesUtilsBE.getShort(pwdInfo[2], pwdInfo[3]);
                    if (null != mPwd) {
                        mPwd.setId(mPwdId);
                        mPwd.setOperation_stage(3);
                    }
                    //添加密码
                    if (result == 1000 || result == 1101) {
                        MyLogger.ddLog(TAG).e("添加密码返回，开始sendRemoteRspCommand");
                        // The last argument differs by branch: 1 for key changes, 2 for password
                        // additions, 3 for password deletions.
                        sendRemoteRspCommand(mCurGatt, mCurUuid, mCurTranskey, cmdId, 0, 2);
                    } else {
                        mOperatePwdCallback.onError(result, "添加密码失败");
                    }
                } else if (remoteData.containsKey(88)) { //删除密码
                    MyLogger.ddLog(TAG).e("删除密码返回结果");
                    int cmdId = BytesUtilsBE.byteInt(remoteData.get(130));
                    byte[] delpwdInfo = remoteData.get(88);
                    int deletepwdError = BytesUtilsBE.getShort(delpwdInfo[0], delpwdInfo[1]);
                    // mPwdId is overwritten with the id the lock reports for this deletion.
                    mPwdId = BytesUtilsBE.getShort(delpwdInfo[2], delpwdInfo[3]);
                    MyLogger.ddLog(TAG).e("deletepwdError:" + deletepwdError + " deletepwdId:" + mPwdId);
                    // Deletion accepts only 1000, while additions also accept 1101.
                    if (deletepwdError == 1000) {
                        sendRemoteRspCommand(mCurGatt, mCurUuid, mCurTranskey, cmdId, 0, 3);
                    } else {
                        mOperatePwdCallback.onError(deletepwdError, "删除密码失败");
                    }
                } else if (remoteData.containsKey(163)) {
                    byte[] blekey_id = remoteData.get(163);
                    BytesUtilsBE.getShort(blekey_id[0], blekey_id[1]);
                }
                break;
            case 161: // 设备报错
                BleCmdSignErrorRet bleCmdSignErrorRet = (BleCmdSignErrorRet) cmd;
                // Device errors 50, 2 and 6 are only logged. No callback is invoked for any code.
                if (bleCmdSignErrorRet.errorCode == 50) {
                    MyLogger.ddLog(TAG).e("签名错误");
                } else if (bleCmdSignErrorRet.errorCode == 2) {
                    MyLogger.ddLog(TAG).e("锁时间错误");
                } else if (bleCmdSignErrorRet.errorCode == 6) {
                    MyLogger.ddLog(TAG).e("锁已经被重置");
                }
                break;
            case 4: // 开锁返回

                BleCmdUnlockRet unlockCmd = (BleCmdUnlockRet) cmd;
                int error = unlockCmd.errorCode;
                int errorCode;
                MyLogger.ddLog(TAG).e("handleCommand onUnlockResult errorcode=" + error);
                // Error code 0 is the only unlock success. The lock's other codes are translated
                // to Constants values below, with 2 and 3 both mapped to the timestamp error.
                if (error == 0) {
                    errorCode = Constants.YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS;
                    DeviceInfoManager.getInstance(mContext).getLockerInfo(mCurUuid);
                    mGeneralCallback.onSuccess(errorCode, "开锁成功");
                    // Set only on success. The failure path leaves the flag as it was.
                    mOpenLockIsSuccess = true;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyLogger.ddLog(TAG).i("connectionLog - 开锁成功");
                            mHttpMethod.connectionLog(mContext, mCurUuid, 1, mConnectTimes2, 0,
                                    "开锁成功", new HttpInterface.GeneralCallback() {
                                        @Override
                                        public void onSuccess(Object... data) {
                                            Log.i("connectionLog", "开锁成功 -- onSuccess");
                                            mConnectTimes = 0;
                                            mConnectTimes2 = 0;
                                        }

                                        @Override
                                        public void onError(int code, String error) {
                                            Log.i("connectionLog", "开锁成功 -- onError" + code + "    " + error);

                                        }

                                        @Override
                                        public void onWrong(String error) {
                                            Log.i("connectionLog", "开锁成功 -- onWrong");

                                        }
                                    });
                        }
                    });
                    // This break ends the success path early, so the shared onError call after the
                    // if/else, which every failure code reaches, never fires for a successful
                    // unlock.
                    break;

                } else {
                    if (error == 4) {
                        errorCode = Constants.YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID;
                    } else if (error == 2 || error == 3) {
                        errorCode = Constants.YD_BLE_ERROR_CODE_TIMESTAMP_ERROR;
                    } else if (error == 6) {
                        errorCode = Constants.YD_BLE_ERROR_LOCK_RESETED;
                    } else if (error == 5) {
                        errorCode = Constants.YD_BLE_ERROR_CODE_BLE_UUID_MATCH_FAILED;
                    } else if (error == 1) {
                        errorCode = Constants.YD_BLE_ERROR_UNKNOW;
                    } else {
                        // Any lock code not mapped above is reported as 1, so callers cannot tell
                        // unmapped codes apart.
                        errorCode = 1;
                    }
                    int finalErrorCode = errorCode;


                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyLogger.ddLog(TAG).i("connectionLog - 连接成功，开锁失败");
                            mHttpMethod.connectionLog(mContext, mCurUuid, 2, mConnectTimes2, 0, "errCode:" + finalErrorCode, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    Log.i("connectionLog", "连接成功，开锁失败 -- onSuccess");
                                    mConnectTimes = 0;
                                    mConnectTimes2 = 0;
                                }

                                @Override
                                public void onError(int code, String error) {
                                    Log.i("connectionLog", "连接成功，开锁失败 -- onError" + code + "    " + error);

                                }

                                @Override
                                public void onWrong(String error) {
                                    Log.i("connectionLog", "连接成功，开锁失败 -- onWrong");

                                }
                            });
                        }
                    });

                }

                if (mGeneralCallback != null) {
                    MyLogger.ddLog(TAG).e("开锁失败，开始回调");
                    mGeneralCallback.onError(errorCode, "开锁失败");
                }
                break;
            default:
                break;
        }
    }



}
