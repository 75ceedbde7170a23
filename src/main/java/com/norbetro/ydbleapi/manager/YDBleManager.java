/*
 * Runs smart-lock operations over Bluetooth LE and keeps a lock's state in step with a remote
 * server. A public call records its target, callback and action mode in shared fields, then either
 * schedules a timed LE scan through a Timer and mHandler or opens a GATT link to a stored address.
 * Once the link is up, service discovery and the notification descriptor write lead to doSendReq.
 * doSendReq builds the first frame for the current mode, and sendData writes it in 20-byte chunks
 * driven by onCharacteristicWrite. Notifications pass through receiveData, which either matches an
 * ACK against stored sequence ids or ACKs a command and hands it to handleCommand. Each reply then
 * triggers the next server request or the next frame, so the send buffer, transkey and current
 * uuid are shared by every step and must stay stable until the chain ends.
 */
package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.R;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.CommandDataInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.SlaveUserInfo;
import com.norbetro.ydbleapi.bean.UserInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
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
import com.norbetro.ydbleapi.stack.BleMessage;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import com.norbetro.ydbleapi.util.SPUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

/**
 * This is a singleton. It passes itself to startLeScan as the scan callback and drives scanning
 * and connecting through mHandler messages.
 *
 * Drives one lock over a GATT UART link. mActionMode selects which request doSendReq builds.
 * Replies come in through receiveData.
 *
 * 门锁通用接口
 *
 * Receives LE scan results directly and keeps one current GATT link, command buffer and lock
 * context at a time. The sequence ids and the HTTP client are static, so every instance shares
 * them.
 *
 * BLE钥匙SDK组件
 *
 * Runs lock operations over BLE. Each public call stores its context, uuid and callback in fields
 * and sets an action mode, then connects or scans. Later steps read those same fields, so a second
 * operation started before the first finishes overwrites them.
 *
 * LeScanCallback and the GATT client need API 18.
 *
 * The BLE GATT and LE scan APIs used here exist from API level 18.
 */
@TargetApi(18)
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    /********************************************* 静态成员attr ***********************************************/
    private static DeviceInfoManager mDeviceInfoManger = null;         // 本地设备信息管理类

    /**
     * Period in milliseconds at which the timer posts MSG_SCAN_BLE_DEVICE. Each scan window lasts
     * 1000 ms, because startScan posts MSG_SCAN_BLE_TIMEOUT after one second, so with 3000 the
     * radio scans for about one second out of every three.
     */
    private static int TASK_SCAN_BLE_PEROID = 3000;            // 扫描ble设备的时间间隔
    // 扫描任务的总时长，超时后结束扫描
    private static int TASK_SCAN_BLE_EXPIRED_WITHOUT_GATEWAY = 30000;

    // 判断此时ble状态是否在正常连接的阶段
    private static int CONNECT_STATUS_CHECK_PEROID = 8000;

    /**
     * Signal floor in dBm that addLeDevice applies before adding a device. onLeScan already
     * requires rssi above -85 before it calls addLeDevice, so any device that reaches this check
     * is also above this floor.
     */
    private static final int BLE_LOWEST_ADDDEVICE_RSSI = -95;   // 定义安装锁时扫描设备的rssi要求

    /**
     * Values written to mBleConnectState by the GATT callback when the link state changes; IDLE is
     * only the starting value.
     */
    private static final int BLE_CONNECT_STATE_IDLE = 0;        // ble idle
    private static final int BLE_CONNECT_STATE_CONNECTED = 1;   // ble connected
    private static final int BLE_CONNECT_STATE_DISCONNECTED = 2;// ble disconnected

    // 扫描类型
    public static final int BLE_GAP_AD_TYPE_CONFIG = 0xff;      // 配置模式
    public static final String CONFIG_MODEL = "d9d90a";    //配置模式
    public static final String NORMAL_MODEL = "000000";    //正常模式
    /**
     * onLeScan compares the hex text of a device's manufacturer data with this same literal text
     * when it looks for the lock's OTA address after the lock has been asked to enter OTA mode.
     */
    public static final String OTA_MODEL = "15300a";    //OTA模式
    // 读数据的最大包数
    /****每包蓝牙传输历史记录包括的条数  *****/
    public static int MAX_PACKET_ITEM_NUM = 40;
    // 扫描状态 scanType变量begin
    private static final int MSG_SCAN_BLE_DEVICE = 100;         // 开始扫描
    /**
     * Posted once per scan task, TASK_SCAN_BLE_EXPIRED_WITHOUT_GATEWAY ms after the task starts,
     * and removed by stopScanTask. If it fires, the task ends with a failure report.
     */
    private static final int MSG_STOP_SCAN_BLE_DEVICE = 101;    // 扫描周期结束/超时
    /**
     * Posted 1000 ms after each startScan. Handling it stops the LE scan and checks the devices
     * collected so far.
     */
    private static final int MSG_SCAN_BLE_TIMEOUT = 102;        // 单次扫描结束，检查扫描结果
    /**
     * Reposted with a 3000 ms delay by checkAndResetBleKey each time the server answer comes back
     * through onWrong, which makes that request poll until a usable answer arrives.
     */
    private static final int MSG_GET_BLE_KEY_FROM_SERVER = 103; // 从服务器重新获取connection信息并更新本地
    /**
     * The handler acts on this only when the mode is unlock and no link is up; otherwise it just
     * clears any further copies from the queue.
     */
    private static final int MSG_OPEN_LOCK_TIMEOUT = 104;       // 开锁连接超时
    /**
     * Posted CONNECT_STATUS_CHECK_PEROID ms after each GATT connect attempt. The handler runs
     * checkConnectStatus, which may close and retry the connection.
     */
    private static final int MSG_CONNECT_TIMEOUT = 105;         //连接状态超时判断
    private static final int OPEN_TYPE_MANUAL = 1;      // 手动开锁,本地开锁

    /**
     * Public result codes. handleCommand does not report these numbers directly: it maps the
     * lock's unlock error codes to values from Constants instead.
     */
    public static final int BLE_CMD_ERROR_SUCCESS = 0;          // 成功
    public static final int BLE_CMD_ERROR_UNLOCK_FAIL = 1;      // 开锁失败
    public static final int BLE_CMD_ERROR_EXPIRED = 2;          // 连接密钥过期
    public static final int BLE_CMD_ERROR_TOKEN_INVALID = 3;    // token过期
    public static final int BLE_CMD_ERROR_LOCK_RESET = 4;       // 门锁已重置
    public static final int BLE_CMD_ERROR_UUID_ERROR = 5;       // uuid 无效
    public static final int BLE_CMD_ERROR_UNKNOW = 6;           // 其他未知错误

    private static final int BLE_PWD_MANAGE_TYPE_ADD = 1;       // 表示添加临时密码
    private static final int BLE_PWD_MANAGE_TYPE_DEL = 2;       // 表示删除密码
    private static final int BLE_PWD_MANAGE_TYPE_UPDATE = 3;    // 模式更新恢复密码

    /**
     * Sequence id of the last remote-service response sent with type 2 by sendRemoteRspCommand.
     * receiveData compares each ACK's seqId with it to learn that the lock accepted an added
     * password. It starts at -1 before any such response has been sent, and it is static, so every
     * instance shares it.
     */
    private static int mSeqIdAddPwd = -1;                       // 搜索添加密码时需要使用到的索引
    /**
     * Sequence id of the last type-3 remote-service response. An ACK carrying it finishes a
     * password delete: the local list is trimmed and uploaded to the server.
     */
    private static int mSeqIdDeletePwd = -1;                    // 收到删除密码的索引
    /**
     * Sequence id of the last type-1 remote-service response, recorded after the lock reports a
     * Bluetooth key change. Its ACK moves the bind, config or unlock flow to its next step.
     */
    private static int mSeqIdAddBlekey = -1;                    // 收到添加授权钥匙的自增索引
    /**
     * Password id in play. delPasswordOfLock sets it from the caller, then handleCommand
     * overwrites it with the id that the lock returns in tags 87 and 88. receiveData skips the
     * local store and upload when it equals 999.
     */
    private static int mPwdId = 0;                              // 收到添加密码或删除密码后的索引ID
    /**
     * Record count from the first history packet of a batch. It is compared with
     * MAX_PACKET_ITEM_NUM to decide whether another batch must be requested, and it is reset to -1
     * before each new request.
     */
    private static int mHistoryNum = -1;                        // 记录当前手机历史记录数目

    private static YDBleManager instance = null;                 // 单例对象
    /**
     * One HTTP client shared by every instance. All server calls in this class go through it and
     * report back on the callbacks passed to it.
     */
    private static HttpMethod mHttpMethod = new HttpMethod();


    /********************************************* 静态成员attr END *******************************************/

    /********************************************* 成员attr ***************************************************/
    // 日志的TAG
    private String TAG = "YDBleManager";                            // 日志打印tag
    /**
     * Loaded lazily by getAccessToken from the "access_token" preference. setAccessToken also sets
     * it directly, and delAccessToken clears it.
     */
    private String mAccessToken;                                    // 请求server需要的token标示
    /**
     * Key fetched from the server by initialize. The silence-bind path in doSendReq uses it to
     * AES-CBC decrypt the auth token, so initialize must have finished fetching it before a
     * silence bind starts.
     */
    public String mEncryptKey;                                         // 被加密传输的encryptKey
    /**
     * Forms part of the file name "<phone>_uuid_addr", which maps lock uuids to Bluetooth
     * addresses, and is passed to every address lookup. It is loaded lazily by getPhoneNum, or set
     * by setPhoneNum or by a successful setAccessToken.
     */
    private String mPhoneNum;                                       // 授权钥匙的手机号码
    private String mBleKeyName;                                     // 授权钥匙别名
    /**
     * Filled from the lock's configuration reply, which is case 129 with lockInfoType 2. It is
     * then sent to the server when a uuid is requested and with each battery upload.
     */
    private LockerInfo mBindLockerInfo;
    /**
     * Key used to build unlock and add-key frames. openLock takes it from local storage or from
     * the server, and the uuid-return path in handleCommand replaces it with a fresh copy.
     */
    private BleKeyInfo mBleKey;                                     // 连接ble需要的钥匙信息
    /****操作的时候获取的秘钥key **/
    private String mCurtransSecretKey;
    /**
     * Created once in initialize and reused by later calls to initialize.
     */
    private BluetoothManager mBluetoothManager = null;
    /**
     * Set only in initialize. Scanning, isBluetoothEnabled and every getRemoteDevice call
     * dereference it, so initialize must succeed before any other operation starts.
     */
    private BluetoothAdapter mBleAdapter = null;                    // 本地蓝牙适配器
    /**设备状态 **/
    private BluetoothGatt mCurGatt = null;                          // 当前连接的设备句柄
    /**
     * UART service handle. Each send helper looks it up again on mCurGatt or on its gatt argument
     * before it writes.
     */
    private BluetoothGattService mUartService;                      // uart服务句柄
    private Context mContext = null;                                // 本地上下文句柄
    /**
     * Frame still being written. sendData consumes it 20 bytes at a time and sets it to null after
     * the last chunk. Each send helper overwrites it, so a new send started before the previous
     * frame finishes replaces that frame's unsent bytes.
     */
    private byte[] mData;                                           // 待发送数据
    /**
     * Last notification value received. sendData clears it before each write.
     */
    private byte[] mReceivedData;                                   // 接收到的待组包数据
    /**
     * Index into mData of the next byte that sendData will write. Each send helper sets it to 0
     * before starting a new frame.
     */
    private int mOffset;                                            // 待接收数据偏移

    /**与各个界面交互的接口 **/
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;     // 绑定通知回调
    /**
     * Receives results for unlock, config, key-list, reset-key and token calls. It is not cleared
     * after use, so later failure paths that test it for null still see an earlier caller's
     * callback.
     */
    private YDBleCallback.GeneralCallback mGeneralCallback = null;              // 普通回调
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;         // 在线密码管理操作结果回调
    private YDBleCallback.HistoryCallback mHistoryCallback = null;            // 历史记录通知
    private YDBleCallback.matchLockCallback mMatchLockCallback = null;            // 配置联网通知
    /**
     * Battery result callback. It receives the battery level as text once the server has accepted
     * the upload.
     */
    private YDBleCallback.GeneralCallback mBatteryCallback = null;             // 电量回调
    /**
     * Receives DFU progress, completion and errors, and also the connect failure of the enter-OTA
     * step.
     */
    private YDBleCallback.OtaCallback mOtaCallback = null;                    // OTA升级回调

    /**
     * Callback of connectLock. The connect-status retry and the disconnect path report to it in
     * connect-lock mode.
     */
    private YDBleCallback.GeneralCallback mConnectCallback = null;     // 连接适配器结果回调
    /**
     * Callback of setLongLinkModel. receiveData reports the long-link ACK result to it.
     */
    private YDBleCallback.GeneralCallback mLongLinkCallback = null;   // 对外设置门锁长连接回调接口

    /**
     * Written by onConnectionStateChange whenever the link state changes.
     */
    private int mBleConnectState = BLE_CONNECT_STATE_IDLE;          // 标示当前ble状态
    /**
     * Created in startScanTask when it is null. stopScanTask cancels it, purges it and sets it
     * back to null.
     */
    private Timer mTimer = null;                                    // ble扫描定时器
    private TimerTask mTimerTask = null;                            // ble扫描任务
    /**
     * Selects the frame doSendReq builds and the branch that handleCommand, receiveData and the
     * GATT callback take. Every later step reads the field's current value, so a new operation
     * changes how replies to an older one are handled.
     */
    private int mActionMode = Constants.YD_BLE_MODE_DEFAULT;                                    // 此时主调调用模式
    /**
     * Device of the current or last connection attempt. checkConnectStatus reconnects to it, so it
     * must be set before a connect-status check fires.
     */
    private BluetoothDevice mDevice = null;
    /**
     * Number of failed connect-status checks in the current attempt. It is cleared on success,
     * when retries give up, and when a connection log upload succeeds.
     */
    private int mConnectTimes = 0;
    //连接日志
    private int mConnectTimes2 = 0;

    /**
     * Reset by openLock and set when the lock reports a successful unlock. The scan-timeout and
     * disconnect handlers skip their failure connection log while it is true.
     */
    private boolean mOpenLockIsSuccess = false;

    /**
     * Filled by onLeScan and cleared at the start of each scan task. It is not cleared between the
     * one-second windows of a task, so devices from earlier windows still count when a device is
     * chosen.
     */
    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<ScanDeviceInfo>();//存储扫描的门锁
    private List<CommandDataInfo> mPwdCmdList = new ArrayList<CommandDataInfo>();//删除密码的列表
    /****密码操作的时候用到的 **/
    private List<Integer> mPwdIdList = new ArrayList<Integer>();//密码的ID
    /****操作所用的Uuid **/
    private String mCurUuid = ""; // 当前操作的uuid
    /****操作的时候动态码 **/
    private String mCurTranskey = ""; // 当前操作的用于解析密钥传输的key
    /**
     * Copied from BleKeyInfo.getUsed. Value 1 makes the unlock path send the unlock frame straight
     * away; value 2 in doSendReq, and any value other than 1 in openLock's connected branch, sends
     * the key to the lock first.
     */
    private int mBleKeyUsed = 0;
    /**
     * When set, checkScanResult waits until this address shows up in a scan and connects only to
     * it. When null or empty, it connects to the strongest device found. It is cleared after a
     * direct connect.
     */
    private String needDirectConnectAddress;
    /**
     * Address stored locally for mCurUuid, read by openLock. doSendReq takes its "not configured"
     * branch only when this field is null; an empty string still counts as configured there.
     */
    private String mBleAddress = "";//记录上次连接上的门锁的蓝牙地址
    /**
     * Key id list given to updateBleKeyListOfLock and written into the sync frame.
     */
    private ArrayList<Integer> mBleKeyIdList = new ArrayList<Integer>();
    /**
     * History records collected from the lock's packets in one sync. It is cleared before each
     * time or delete-history command and by getOpenDoorHistoryFromServer.
     */
    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<OpenDoorHistoryInfo>();  // ble开锁历史记录

    // 获取门锁机械锁密码：LockPassword
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<LockPasswordInfo>();
    /**
     * Password being added. writePassword2Lock sets it; the lock's add reply stamps it with its
     * new id and stage 3; the ACK stores it locally.
     */
    private LockPasswordInfo mPwd = null;
    /**
     * Latest history time on the server, in milliseconds. It is divided by 1000 before being sent
     * to the lock, and 0 falls back to a fixed start date.
     */
    private long mHistoryLatestTime = 0;

    /**
     * When true, a delete that succeeded on the lock is followed by a forced delete of the same id
     * on the server.
     */
    private boolean mForceDelPwd = false;
    private String mOTaFilePath = "";   // the path of ota file
    private YDPermission mPermission = null;
    /**
     * Timestamp of the last remote-service reply (case 139). It is sent with password-list uploads
     * that follow an add or delete.
     */
    private long mRspStamp = 0;
    /**
     * Characteristic that every frame is written to. Each send helper looks it up again and sets
     * no-response writes. sendAck and sendData rely on an earlier helper having set it.
     */
    private BluetoothGattCharacteristic mUartROCharatoristic = null;
    /**
     * Set by getPasswordsFromServer. After the lock's list has been uploaded, or when the
     * connection fails in upload mode, it is cleared and the server's list is read and returned.
     */
    private boolean mIsGetPasswordFromServer = false;
    private long mHistoryEndTime = 0;   // 获取历史记录的最后时间
    private int mHistoryOffset = 0;   // 获取历史记录的偏移量
    private int mHistoryLimit = 0;   // 获取历史记录的数量
    /**
     * True only between a successful connect event and the next disconnect. The public operations
     * use it, together with mCurGatt, to choose between sending at once and connecting first.
     */
    private boolean mIsConnect = false;
    private long mOpenLockTimeout = 30000;
    /********************************************* 成员attr END ***********************************************/
    private Handler mHandler = new Handler() {  // handle timer state machine,will help main thread to do net request.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The timer thread only posts this message, so each scan window starts on the
                // handler's thread.
                case MSG_SCAN_BLE_DEVICE:
                    startScan();
                    break;
                // The 30-second scan task ran out without connecting. Both callback fields are
                // checked, so any that is still set from an earlier operation also receives the
                // failure.
                case MSG_STOP_SCAN_BLE_DEVICE: {
                    stopScanTask();
                    if (mGeneralCallback != null) {
                        MyLogger.ddLog(TAG).e("开锁连接超时了，开始回调.");
                        mGeneralCallback.onError(-1, "连接门锁失败");
                    }
                    if (mMatchLockCallback != null) {
                        MyLogger.ddLog(TAG).e("配置连接门锁超时了，开始回调.");
                        mMatchLockCallback.onError(-1, "连接门锁失败");
                    }

                    // 手动开锁或配置模式下，未连上设备时上报连接日志
                    if (mActionMode == Constants.YD_BLE_MODE_UNLOCK || mActionMode == Constants.YD_BLE_MODE_CONNECT_LOCK) {
                        // Posting defers the upload to a later message, and the success flag is
                        // read when the runnable runs rather than when the timeout fires.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mOpenLockIsSuccess) {
                                    MyLogger.ddLog(TAG).i("connectionLog - 未找到设备  -  actionMode = 1");
                                    // In this class the connection log type is 3 for every case
                                    // where no link was made, 2 for failures after connecting, and
                                    // 1 for a successful unlock. mConnectTimes2 carries the retry
                                    // count of the attempt.
                                    mHttpMethod.connectionLog(mContext, mCurUuid, 3, mConnectTimes2, 0,
                                            "未找到设备", new HttpInterface.GeneralCallback() {
                                                @Override
                                                public void onSuccess(Object... values) {
                                                    // The counters are reset only when the server
                                                    // accepts the log, so after a failed upload the next
                                                    // report still carries the same count.
                                                    mConnectTimes = 0;
                                                    mConnectTimes2 = 0;
                                                    Log.i("connectionLog", "未找到设备 -- onSuccess -  actionMode = 1");
                                                }

                                                @Override
                                                public void onError(int errorCode, String error) {
                                                    Log.i("connectionLog", "未找到设备 -- onError " + errorCode + " " + error + " -  actionMode = 1");
                                                }

                                                @Override
                                                public void onWrong(String error) {
                                                    Log.i("connectionLog", "未找到设备 -- onWrong -  actionMode = 1");
                                                }
                                            });
                                }
                            }
                        });
                    }
                    break;
                }
                // End of one one-second scan window. The scan is stopped before the results are
                // checked, so a connect never starts while the radio is still scanning.
                case MSG_SCAN_BLE_TIMEOUT:
                    stopScan();
                    checkScanResult();
                    break;
                case MSG_GET_BLE_KEY_FROM_SERVER:
                    // Repeats the key query with the context and uuid fields as they are at this
                    // moment, which may belong to a newer operation.
                    checkAndResetBleKey(mContext, mCurUuid);
                    break;
                case MSG_OPEN_LOCK_TIMEOUT:
                    // Gives up only when no link came up in unlock mode; a connected link ignores
                    // this timeout.
                    if (!mIsConnect && mActionMode == Constants.YD_BLE_MODE_UNLOCK) {
                        stopConnect();
                        mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    // Removes any further copies of this timeout still queued.
                    mHandler.removeMessages(MSG_OPEN_LOCK_TIMEOUT);
                    break;
                case MSG_CONNECT_TIMEOUT:
                    // Runs the reconnect logic: it stops, retries, or gives up depending on the
                    // mode and the retry count.
                    checkConnectStatus();
                    break;
            }
        }
    };

    // DFU升级进度监听
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d(TAG, "connecting");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.d(TAG, "Disconnecting");
            MyLogger.ddLog(TAG).e("Disconnecting...");
        }

        // After a successful update, waits 500 ms, unregisters this listener and reconnects to the
        // lock through getFirmwareInfo. The version reply is then uploaded to the server.
        @Override
        public void onDfuCompleted(String deviceAddress) {
            MyLogger.ddLog(TAG).e("升级成功啦");
            mOtaCallback.onSuccess("升级成功啦");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DfuServiceListenerHelper.unregisterProgressListener(mContext, YDBleManager.this.mDfuProgressListener);
                    getFirmwareInfo();
                }
            }, 500);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Passes the DFU library's percent value on unchanged.
            mOtaCallback.onProgress(percent);
        }

        // Drops the current link and reports the DFU library's error code and message to the OTA
        // callback.
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            MyLogger.ddLog(TAG).e("升级失败了");
            if (mCurGatt != null) {
                mCurGatt.disconnect();
                mCurGatt.close();
                mCurGatt = null;
            }
            mOtaCallback.onError(error, message);
        }
    };

    private YDBleManager() {
        // will be a singleton,so set the construction to private
    }

    /**
     * Double-checked creation. Creating the instance also builds mHandler on the calling thread.
     */
    public static YDBleManager getInstance() { // 获取单例
        if (instance == null) {
            synchronized (YDBleManager.class) {
                if (instance == null) {
                    instance = new YDBleManager();
                }
            }
        }
        return instance;
    }

    /********************************************* 初始化绑定相关 ***************************************************/

    /**
     * 初始化蓝牙及获取传输密钥
     *
     * @param context 上下文句柄
     * @return 0表示初始化成功，其他则表示有失败的地方
     */
    @SuppressWarnings("deprecation")
    public int initialize(Context context, final String uuid) {
        // Returns 0 once the adapter is ready, or a Constants error code. The encrypt-key and
        // transkey requests are started but not awaited, and the method sleeps on the calling
        // thread for 500 ms, plus 3 s more if it had to enable Bluetooth.
        MyLogger.ddLog(TAG).enableLog(true);
        // An empty uuid returns before any field is stored or any request is made.
        if (TextUtils.isEmpty(uuid)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        mContext = context;
        MyLogger.ddLog(TAG).e("initailize Token is set: " + !TextUtils.isEmpty(getAccessToken()));
        MyLogger.ddLog(TAG).e("initialize uuid is: " + uuid);
        MyLogger.ddLog(TAG).e("initialize phone is: " + getPhoneNum());
        MyLogger.ddLog(TAG).e("initialize mCurTranskey is set: " + !TextUtils.isEmpty(mCurTranskey));
        // The uuid is stored before the key requests start, so the transkey fetch and later steps
        // use it.
        mCurUuid = uuid;

        // The current time in milliseconds, as decimal text, is sent with the encrypt-key request.
        final String timeStamp = "" + System.currentTimeMillis();
        // Two requests are chained: the transkey is fetched only after the encrypt key arrives. A
        // failure at either step is only logged, and the fields keep their earlier values.
        mHttpMethod.getEncryptKey(mContext, timeStamp, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... values) {
                // values[0] holds the encrypt key as a String.
                mEncryptKey = (String) values[0];
                MyLogger.ddLog(TAG).e("获取encryptkey成功");
                MyLogger.ddLog(TAG).e("重新读取transkey时的token：" + (TextUtils.isEmpty(getAccessToken()) ? "empty" : "set"));
                mHttpMethod.fetchTransKey(context, uuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... values) {
                        // Result code 0 means values[1] holds the transkey. Any other code leaves
                        // mCurTranskey unchanged.
                        int retcode = (Integer) values[0];
                        if (retcode == 0) {
                            String transkey = (String) values[1];
                            mCurTranskey = transkey;
                            MyLogger.ddLog(TAG).e("服务器上获得的 transKey is set");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        MyLogger.ddLog(TAG).e("获取transkey失败");
                    }

                    @Override
                    public void onWrong(String error) {
                        MyLogger.ddLog(TAG).e("获取transkey失败");
                    }
                });
            }

            @Override
            public void onError(int errorCode, String error) {
                MyLogger.ddLog(TAG).e("获取encryptkey失败");
            }

            @Override
            public void onWrong(String error) {
                MyLogger.ddLog(TAG).e("获取encryptkey失败");
            }
        });
        try {
            // Blocks the calling thread for 500 ms. The key requests are not awaited, so
            // mEncryptKey and mCurTranskey may still be empty when this method returns.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

        // Devices without the Bluetooth LE feature stop here with the unsupported-BLE code.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // device not support bluetooth le,return this error code.
            MyLogger.ddLog(TAG).e("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }

        // The manager and adapter are fetched only once; later calls reuse the stored objects.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                MyLogger.ddLog(TAG).e("initialize BluetoothManager failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }

        if (mBleAdapter == null) {
            mBleAdapter = mBluetoothManager.getAdapter();
            if (mBleAdapter == null) {
                MyLogger.ddLog(TAG).e("get a BluetoothAdapter failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }


        // BluetoothAdapter.enable only starts turning the adapter on. The 3-second sleep blocks
        // the caller, and 0 is still returned even if the adapter is not on yet.
        if (!mBleAdapter.isEnabled()) {
            mBleAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        MyLogger.ddLog(TAG).e("Initialzed scanner successful.");
        return 0;
    }

    private void setActionMode(int actionMode) { // set cur action mode,has many action mode
        MyLogger.ddLog(TAG).i("setActionMode" + actionMode);
        mActionMode = actionMode;
    }

    /**
     * 绑定具体锁给绑定者
     *
     * @param context        上下文句柄
     * @param uuid           绑定锁对应的uuid
     * @param actionListener 绑定结果回调
     */
    public void bindLock2User(Context context, String uuid, YDBleCallback.BindLockCallback actionListener) {
        // Starts a bind by scanning for the strongest device. The replies then chain: request
        // config, lock info (129 type 2), server uuid, send uuid (129 type 1), register and bind
        // on the server, UTC time, encrypted ack (145), battery (134), key reset and key send, key
        // ACK, register finish, then mark the key used on the server.
        mContext = context;
        mCurUuid = uuid;
        mBindMethodCallback = actionListener;
        // Null makes checkScanResult connect to the strongest device found instead of a stored
        // address.
        needDirectConnectAddress = null;
        setActionMode(Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY);
        startScanTask();
    }

    /**
     * 通过静默模式绑定锁给绑定者
     *
     * @param context        上下文句柄
     * @param uuid           绑定锁对应的uuid
     * @param actionListener 绑定结果回调
     */
    private void silenceBindLock2User(Context context, String uuid, YDBleCallback.BindLockCallback actionListener) {
        // Same scan as bindLock2User, but in silence-bind mode. doSendReq then asks the server for
        // a token and sends the check-token frame instead of the config request.
        mContext = context;
        mCurUuid = uuid;
        mBindMethodCallback = actionListener;
        needDirectConnectAddress = null;
        setActionMode(Constants.YD_BLE_MODE_SILENCE_BIND);
        startScanTask();
    }

    /**
     * 发送ble 授权钥匙给其他人
     *
     * @param context        上下文句柄
     * @param uuid           绑定锁的uuid
     * @param phoneNum       需要授权的用户的手机号码
     * @param actionListener 授权钥匙结果回调接口
     */
    public void sendBleKey2User(Context context, String uuid, String phoneNum, String keyName, YDPermission permission, final YDBleCallback.GeneralCallback actionListener) {
        // Server request only; nothing is sent to the lock. The context, uuid, key name and
        // permission fields are still overwritten.
        mContext = context;
        mCurUuid = uuid;
        mBleKeyName = keyName;
        mPermission = permission;

        Gson gson = new Gson();
        // The permission object is sent to the server as JSON text built by Gson.
        String strPermission = gson.toJson(permission);
        mHttpMethod.authorizeBleKey2User(mContext, uuid, phoneNum, keyName, strPermission, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... values) {
                actionListener.onSuccess();
            }

            @Override
            public void onError(int errorCode, String err) {
                actionListener.onError(errorCode, err);
            }

            @Override
            public void onWrong(String err) {

            }
        });
    }

    /**
     * 开启一个扫描任务去扫描设备，周期为：TASK_SCAN_BLE_PEROID 毫秒.
     */
    private void startScanTask() { // start schedule task to detect ble device
        // Each call clears the device list, schedules a scan window every TASK_SCAN_BLE_PEROID ms,
        // and arms one expiry message. Calling it again before stopScanTask adds a second periodic
        // task to the same timer and a second expiry message.
        MyLogger.ddLog(TAG).i("startScanTask");
        mScanDeviceList.clear();
        // The timer is reused when it exists; stopScanTask sets it to null, so a finished task
        // leads to a new timer.
        if (mTimer == null) {
            mTimer = new Timer();
        }

        // The task only posts a message; the scan itself starts on the handler's thread.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_SCAN_BLE_DEVICE);
                }
            }
        };

        // A delay of 0 starts the first window at once, then again every 3000 ms.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, TASK_SCAN_BLE_PEROID);//按周扫描


        // The single expiry for this task. It is removed by stopScanTask when a device is chosen,
        // or handled as a failure after 30 s.
        Message msg = new Message();
        msg.what = MSG_STOP_SCAN_BLE_DEVICE;
        mHandler.sendMessageDelayed(msg, TASK_SCAN_BLE_EXPIRED_WITHOUT_GATEWAY);
    }


    /**
     * 在周期任务中开启扫描
     */
    private void startScan() { // start ble scan
        // Scans only while the adapter state is ON. The window-end message is posted either way,
        // so an adapter that is off still gets its result list checked each cycle.
        MyLogger.ddLog(TAG).i("startScan");
        if (mBleAdapter.getState() == BluetoothAdapter.STATE_ON) {
            mBleAdapter.startLeScan(this);
        }
        Message msg = new Message();
        msg.what = MSG_SCAN_BLE_TIMEOUT;
        // One-second scan window, after which MSG_SCAN_BLE_TIMEOUT stops the scan and checks the
        // results.
        mHandler.sendMessageDelayed(msg, 1000);
    }


    /**
     * 由扫描逻辑处理函数结束扫描，如果你想终止此动作直接调用`stopConnect`进行处理
     */
    private void stopScan() {
        // Stops classic discovery if it is running, then the LE scan registered with this same
        // callback object.
        MyLogger.ddLog(TAG).i("stopScan");
        if ((mBleAdapter == null) || (!mBleAdapter.isEnabled())) {
            MyLogger.ddLog(TAG).e("BluetoothAdapter is disable.");
        } else {
            if (mBleAdapter.isDiscovering()) { // in discovering,so stop is at first
                mBleAdapter.cancelDiscovery();
            }

            mBleAdapter.stopLeScan(this);
            MyLogger.ddLog(TAG).e("BleTouchService stop ble scan");
        }
    }

    /**
     * Ends the periodic scan task and removes its pending start and expiry messages. A pending
     * MSG_SCAN_BLE_TIMEOUT is left in place; onLeScan removes it itself when it ends a task.
     */
    private void stopScanTask() { // stop schedule ble scan task
        MyLogger.ddLog(TAG).i("stopScanTask");
        if (mTimer != null) {
            mTimer.cancel(); // 杀掉上次的timer，防止任务积压
            mTimer.purge();
            mTimer = null;
        }

        mHandler.removeMessages(MSG_SCAN_BLE_DEVICE);

        mHandler.removeMessages(MSG_STOP_SCAN_BLE_DEVICE);
    }

    /**
     * In direct mode, waits for the wanted address and connects to it. Otherwise, connects to the
     * strongest device collected so far. With no match, the task keeps scanning until the next
     * window or the expiry.
     */
    private void checkScanResult() { // ble连接本地门锁的扫描结果处理

        if (needDirectConnectAddress != null && !needDirectConnectAddress.isEmpty()) {
            // If the address is not in the list yet, nothing happens and the next scan window
            // checks again.
            if (isScanResultListContainNeedBleAdress()) {
                stopScanTask();
                final BluetoothDevice device = mBleAdapter.getRemoteDevice(needDirectConnectAddress);
                // Any earlier link object is closed before the new connection replaces it.
                if (mCurGatt != null) {
                    mCurGatt.close();
                    mCurGatt = null;
                }
                mCurGatt = connectGatt(device);
                MyLogger.ddLog(TAG).i("连接需bond设备");
                // Cleared so that a later scan task without a target connects to the strongest
                // device.
                needDirectConnectAddress = null;
            }
        } else {
            BluetoothDevice device = getNearestDevice();//选出在列表中信号最强的门锁
            if (device != null) {
                stopScanTask();
                final BluetoothDevice finalDevice = device;
                // Connects 50 ms after the scan task stops.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCurGatt = connectGatt(finalDevice); // connect to remote device
                    }
                }, 50);
            } else {
                // 当前扫描周期没有扫描到
                MyLogger.ddLog(TAG).e("not found device");
            }
        }

    }


    /**
     * Returns null, without connecting, when Bluetooth is off or the device is null. Otherwise it
     * starts a direct connection with a fresh callback object and arms the 8-second connect-status
     * check.
     */
    public BluetoothGatt connectGatt(BluetoothDevice device) { // 连接ble gatt服务
        BluetoothGatt ret = null;
        // make sure bt is still enable.
        if (!isBluetoothEnabled() || device == null) {
            return ret;
        }

        mDevice = device;
        // autoConnect false asks for an immediate direct connection rather than waiting in the
        // background for the device.
        mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
        ret = mCurGatt;
        return ret;
    }

    /**
     * Called by onDescriptorWrite once notifications are enabled. Modes that send through their
     * own helper or through a server round trip return 0 early. The remaining modes leave a frame
     * in mData for the common tail, which returns -1 if the UART service or its write
     * characteristic is missing.
     */
    public int doSendReq() {
        MyLogger.ddLog(TAG).e("doSendReq mActionMode:" + mActionMode);

        switch (mActionMode) {
            case Constants.YD_BLE_MODE_UNLOCK:
                // Only a null address takes the get-uuid branch; an empty string counts as
                // configured here.
                if (mBleAddress != null) {
                    MyLogger.ddLog(TAG).e("门锁已配置过");
                    if (mBleKeyUsed == 1) {
                        // A key the lock has already used lets the unlock frame go out directly,
                        // with rssi -255 and action type 1, the same values every unlock call in
                        // this class uses.
                        mData = BleStack.constructUnlock(mBleKey, -255, 1);
                        if (mData == null) {
                            // A null frame is only logged; the common tail then writes nothing,
                            // because sendData returns -1 when mData is null.
                            Log.d(TAG, "sendData data" + mData);
                        }
                    } else if (mBleKeyUsed == 2) {
                        MyLogger.ddLog(TAG).e("bleKey token available");
                        sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                        return 0;
                    }
                } else {
                    MyLogger.ddLog(TAG).e("门锁尚未配置");
                    // Asks the lock for its uuid. Case 5 of handleCommand compares the answer with
                    // mCurUuid.
                    mData = BleStack.constructGetUuid();
                }
                break;

            case Constants.YD_BLE_MODE_CONFIG:
                // Config mode always asks for the uuid. A match saves the address locally and
                // reports success.
                mData = BleStack.constructGetUuid();
                break;

            case Constants.YD_BLE_MODE_UPDATE_BLE_KEY_LIST_OF_LOCK:
                // Builds the key id sync frame from the list passed to updateBleKeyListOfLock.
                mData = BleStack.constructSyncBleKeyIdListService(mBleKeyIdList, mCurUuid, mCurTranskey);
                break;

            case Constants.YD_BLE_MODE_SYNC_HISTORY:
                long localLastTime = 0;

                // 0 means the server has no history, so the lock is asked for everything since the
                // fixed start date.
                if (mHistoryLatestTime == 0) {
                    localLastTime = DingUtils.date2TimeStamp("20010101", "yyyyMMdd");
                } else {
                    // Milliseconds to seconds. For example, 1,600,000,000,000 ms becomes
                    // 1,600,000,000 s, the unit sendTimeCommand splits into date parts.
                    localLastTime = mHistoryLatestTime / 1000;
                }

                MyLogger.ddLog(TAG).e("服务器最新历史记录时间 mHistoryLatestTime is: " + mHistoryLatestTime);

                // With a transkey already in hand, the time command goes out now; otherwise one is
                // fetched first and the command is sent from the callback.
                if (!TextUtils.isEmpty(mCurTranskey)) {
                    sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, localLastTime);
                } else {
                    MyLogger.ddLog(TAG).e("mCurTranskey为空，从服务器读取mCurTranskey");

                    // Copied into a final local so the callback below can read it. If fetching the
                    // transkey fails, no time command is sent and the history callback gets the
                    // error.
                    final long lastTime = localLastTime;
                    mHttpMethod.fetchTransKey(mContext, mCurUuid, new HttpInterface.GeneralCallback() {

                        @Override
                        public void onSuccess(Object... params) {
                            // params[0] is the result code; only 0 carries a key in params[1].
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
                            mHistoryCallback.onError(errCode, message);
                        }

                        @Override
                        public void onWrong(String message) {

                        }
                    });
                }
                // The time command is sent by sendTimeCommand or by the fetch callback, so the
                // common tail is skipped.
                return 0;

            case Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY:
                MyLogger.ddLog(TAG).e("构建配置请求");
                // Asks the lock for its configuration with argument 1. The reply arrives as case
                // 129 with lockInfoType 2.
                mData = BleStack.constructRequestConfig(1);
                break;

            // Upload mode reads the lock's password list first. The lock replies with an id list
            // (tag 68) and then one or more password packets (tag 71).
            case Constants.YD_BLE_MODE_MANAGER_PWD_UPLOAD:
                MyLogger.ddLog(TAG).e("YD_BLE_MODE_MANAGER_PWD");

                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
                return 0;

            // Delete mode also reads the whole list first; the delete frame is sent only once the
            // list is complete.
            case Constants.YD_BLE_MODE_MANAGER_PWD_DELETE:
                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
                return 0;

            case Constants.YD_BLE_MODE_MANAGER_PWD_ADD:
                // Uses the password given to writePassword2Lock. A lock reply with tag 87 and a
                // later ACK complete the add.
                sendAddPwdCommand(mCurGatt, mPwd, mCurUuid, mCurTranskey);
                return 0;

            case Constants.YD_BLE_MODE_GET_BATTERY:
                // The battery reply arrives as case 134 with tag 16.
                sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
                return 0;

            case Constants.YD_BLE_MODE_SILENCE_BIND:
                MyLogger.ddLog(TAG).e("开始暗绑");
                // Asks the server whether the lock is bound. When it is not, params[1] holds an
                // encrypted auth token and params[2] the server time in milliseconds.
                mHttpMethod.checkAndGetToken(mContext, mCurUuid, new HttpInterface.GeneralCallback() {

                    @Override
                    public void onSuccess(Object... params) {
                        boolean isBinded = (boolean) params[0];

                        if (!isBinded) {
                            String auth_token = (String) params[1];
                            String token = null;
                            try {
                                // Decrypts with the key fetched by initialize. An empty result or
                                // an exception ends the bind with a config-failed error.
                                token = AesUtil.cbcDecrypt(auth_token, mEncryptKey);

                                if (TextUtils.isEmpty(token)) {
                                    mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                                return;
                            }

                            // Milliseconds to seconds, then split into year, month, day, hour,
                            // minute and second, each cast to a byte, the same layout
                            // sendTimeCommand uses.
                            long sys_time = (long) params[2];
                            sys_time = sys_time / 1000;

                            HashMap<Integer, byte[]> optionMap = new HashMap<Integer, byte[]>();

                            byte[] sysTimeByte = {(byte) DingUtils.getYear(sys_time), (byte) DingUtils.getMonth(sys_time), (byte) DingUtils.getDay(sys_time), (byte) DingUtils.getHour(sys_time), (byte) DingUtils.getMinute(sys_time), (byte) DingUtils.getSecond(sys_time)};
                            // Tag 128 carries the time, the same tag (0x80) used by the time and
                            // delete-history commands; tag 110 carries the token as bytes parsed
                            // from its hex text.
                            optionMap.put(128, sysTimeByte);
                            optionMap.put(110, BytesUtilsBE.hexString2Bytes(token));

                            MyLogger.ddLog(TAG).e("token decrypted");

                            mData = BleStack.constructCheckToken(33, optionMap);
                            // This branch returns before the common tail, so it looks up the UART
                            // write characteristic itself.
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
                            // A lock the server reports as already bound cannot be silence-bound
                            // and ends with the config-failed error.
                            mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                        }

                    }

                    @Override
                    public void onError(int errCode, String message) {
                        mBindMethodCallback.onError(errCode, message);
                    }

                    @Override
                    public void onWrong(String message) {

                    }
                });
                return 0;

            case Constants.YD_BLE_MODE_GET_FIRMWARE_INFO:
                // Asks the lock for firmware versions; the reply arrives as case 134 with tag 47.
                sendSyncVersion();
                return 0;

            case Constants.YD_BLE_MODE_OPEN_OTA:
                MyLogger.ddLog(TAG).e("开始发送打开ota模式命令");
                // sendOtaMode writes its frame itself; the break still runs the common tail below
                // with whatever mData holds at that point.
                sendOtaMode();
                break;

            case Constants.YD_BLE_MODE_OTA_TRANSFER_DATA:
                try {
                    // Hands the connected device to the DFU library. Any exception is reported to
                    // the OTA callback as a common error.
                    startTransData(mCurGatt.getDevice());
                } catch (Exception e) {
                    e.printStackTrace();
                    mOtaCallback.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "启动固件升级失败");
                }
                break;

            case Constants.YD_BLE_MODE_LONG_LINK:
                // The long-link reply arrives as an ACK, which receiveData reports to
                // mLongLinkCallback.
                sendLongLinkCommand();
                return 0;
            default:
                break;
        }

        // Common tail: looks up the UART write characteristic, selects writes without response,
        // resets the offset and writes the first chunk. onCharacteristicWrite sends the rest.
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
        // Writes at most one chunk per call. onCharacteristicWrite calls it again after each
        // successful write until mData is null, and it returns -1 once nothing is left.
        mReceivedData = null;

    	if(mData != null) {
            MyLogger.ddLog(TAG).i("sendData - data:" + DingTextUtils.convertToHexString(mData) + "    offset" + mOffset);
            // For a 45-byte frame: offset 0 leaves 45, so bytes 0-19 go and the offset becomes 20;
            // 25 left, bytes 20-39 go and the offset becomes 40; 5 left, bytes 40-44 go, mData
            // becomes null and the offset 0.
            int restLen = mData.length - mOffset;
            byte[] sendbuffer = null;
            // More than 20 bytes left takes a full chunk; exactly 20 is sent as the last chunk.
            if(restLen - 20 > 0) {
                MyLogger.ddLog(TAG).i("data rest length >20");
                sendbuffer = new byte[20];
                System.arraycopy(mData, mOffset, sendbuffer, 0, 20);
                mOffset += 20;
            } else {
                MyLogger.ddLog(TAG).i("data rest length <=20");
                sendbuffer = new byte[restLen];
                System.arraycopy(mData, mOffset, sendbuffer, 0, restLen);
                // Clearing the frame marks it finished, so the next write callback finds nothing
                // to send.
                mData = null;
                mOffset = 0;
            }
            MyLogger.ddLog(TAG).e("send data every is: " + BytesUtilsBE.bytes2HexString(sendbuffer));
            boolean ret = mUartROCharatoristic.setValue(sendbuffer);
            int error = -1;
            if (!ret) {
                Log.e(TAG, "uart WR charactoristic setValue error");
            } else {
                // writeCharacteristic returns false when the stack refuses the write, for example
                // while another GATT operation is still pending. The result is then -1 and the
                // rest of the frame stays queued in mData.
                if(gatt.writeCharacteristic(mUartROCharatoristic)) {
                    error = 0;
                }
            }
            return error;
        }
        return -1;
    }

    /**
     * Returns -1 when the bytes do not parse into a message, and 0 otherwise. ACKs advance the
     * add-password, add-key, delete-password and long-link flows; any other message is ACKed and
     * passed to handleCommand.
     */
    public int receiveData(byte[] data) {
        MyLogger.ddLog(TAG).e("received ble data: " + DingTextUtils.convertToHexString(data));

        BleMessage cmd = BleStack.parse(data);
        if(cmd == null) {
            return -1;
        } else {
            MyLogger.ddLog(TAG).e("msg type:" + cmd.msgType + " cmd.seqId:" + cmd.seqId);
            // msgType 1 is an ACK. The seq ids are tested in a fixed order: add password, add key,
            // delete password, then long-link mode.
            if(cmd.msgType == 1) {         // ACK
                if (cmd.seqId == mSeqIdAddPwd) {
                    if (mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_UPLOAD || mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_ADD) {
                        // The password is stored locally and, in add mode, the whole local list is
                        // uploaded with the stamp of the lock's last remote reply. An id of 999
                        // skips both.
                        if (mPwdId != 999) {
                            mDeviceInfoManger.addPwd(mCurUuid, mPwd);

                            if (mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_ADD) {
                                // Reads the stored list back, with the new password included, so
                                // the server receives the complete list rather than the single
                                // entry.
                                ArrayList<LockPasswordInfo> localPwdList = DeviceInfoManager.getInstance(mContext).syncPwdFromFile(mCurUuid);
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
                    // The ACK of a key-change response moves each mode on: bind modes send
                    // register finish, config mode marks the key used on the server, and unlock
                    // mode sends the unlock frame.
                    if (mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY
                            || mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {
                        sendRegisterFinishCommand(mCurGatt, mCurUuid, mCurTranskey);
                    } else if (mActionMode == Constants.YD_BLE_MODE_CONFIG) {
                        updateBleUsedState(mCurUuid);
                    } else if (mActionMode == Constants.YD_BLE_MODE_UNLOCK) {
                        MyLogger.ddLog("").e("SENDUNLOCK");
                        sendUnlockCommand(mCurGatt, mBleKey, -255, 1);
                    }
                    return 0;
                } else if (cmd.seqId == mSeqIdDeletePwd) {
                    if (mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_DELETE) {
                        // Removes only the first entry whose id matches, from the list read from
                        // the lock earlier in this delete.
                        for (int index = 0; index < mLockPasswords.size(); index ++) {
                            if (mLockPasswords.get(index).getId() == mPwdId) {
                                mLockPasswords.remove(index);
                                break;
                            }
                        }

                        MyLogger.ddLog(TAG).e("删除密码过程中，开始上传密码列表");

                        // Uploads the trimmed list with the stamp of the lock's delete reply.
                        mHttpMethod.uploadPwdList2Server(mContext, mCurUuid, mLockPasswords, mRspStamp, new HttpInterface.GeneralCallback() {

                            @Override
                            public void onSuccess(Object... params) {
                                // A forced delete also removes the id on the server after the
                                // upload; without force, the upload alone completes the delete.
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
                } else if (mActionMode == Constants.YD_BLE_MODE_LONG_LINK) {
                    // In long-link mode, any ACK that matched none of the stored seq ids is taken
                    // as the answer to the long-link request, and error code 0 means it was
                    // accepted.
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
                // The ACK goes out before the command is handled, because the handler may put its
                // next frame in mData and the ACK would otherwise overwrite it.
                sendAck(cmd.seqId, true);

                handleCommand((BleCommand) cmd);
                return 0;
            }
        }
    }

    
    /**
     * Always returns 0. It writes through the characteristic that an earlier send helper stored in
     * mUartROCharatoristic, so it assumes a frame has already been sent on this link.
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
        // During a bind, the uuid here is the one issued by the server, and it replaces mCurUuid
        // for the rest of the flow. The key argument is the trans secret key from getServerUuid,
        // not mCurTranskey.
        mCurUuid = uuid;

        mData = BleStack.constructSendUuid(uuid, transKey);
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
        // The frame is built now but written 1000 ms later. If another helper sets mData in that
        // time, the delayed write sends that frame instead.
        mData = BleStack.constructGetUtcTime(uuid, transKey, localLastTime);
        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if(mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if(mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Writes on mCurGatt as it is when the delay ends, not on the gatt
                        // argument.
                        sendData(mCurGatt);
                    }
                }, 1000);
            }
        }
    }

    public void sendBatteryCommand(BluetoothGatt gatt, String cloudUuid, String cloudTransKey) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        // Status 0x15 with no options asks the lock for its battery level; the answer comes back
        // as case 134 with tag 16.
        byte[] data = BleStack.constructSetDeviceStatus(cloudUuid, cloudTransKey, 0x15, map);
        MyLogger.ddLog(TAG).e("data is: " + BytesUtilsBE.bytes2HexString(data));
        mData = data;
        mUartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if(mUartService != null) {
            mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if(mUartROCharatoristic != null) {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                // The write waits one second, and the offset was reset before the wait.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendData(gatt);
                    }
                }, 1000);
            }
        }
    }


    /**
     * 处理门锁返回的命令
     *
     * @param cmd 门锁返回的命令
     */
    private void handleCommand(BleCommand cmd) {
        // Dispatches one lock command by cmdid. Each case reads the current mode to choose the
        // next server call or frame, so a mode change during a running chain changes how the
        // remaining replies are handled.
        MyLogger.ddLog(TAG).e("start handleCommand cmd.cmdid is: " + cmd.cmdid);
        // Without a link no follow-up frame could be sent, so the command is dropped.
        if (null == mCurGatt || null == cmd) {
            return;
        }

        switch (cmd.cmdid) {

            case 5: // uuid返回
                BleCmdUuidRet uuidCmd = (BleCmdUuidRet) cmd;
                MyLogger.ddLog(TAG).e("handleCommand on Uuid Return, errorCode=" + uuidCmd.errorCode + " uuid=" + uuidCmd.uuid);
                MyLogger.ddLog(TAG).e("mActionMode is: " + mActionMode);
                // A non-zero error code falls through with no callback.
                if (uuidCmd.errorCode == 0) {
                    if (TextUtils.isEmpty(uuidCmd.uuid)) {
                        mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "获取uuid失败");
                        return;
                    }

                    if (mActionMode == Constants.YD_BLE_MODE_UNLOCK) {
                        MyLogger.ddLog(TAG).e("开锁配置过程中，比较uuid， mCurUuid is: " + mCurUuid + "  获得的uuid is: " + uuidCmd.uuid);
                        // A uuid that matches stores this lock's address under the uuid in the
                        // "<phone>_uuid_addr" file, fetches a fresh key from the server and sends
                        // it to the lock.
                        if (mCurUuid.equals(uuidCmd.uuid)) {
                            HashMap<String, String> addrList = FileUtils
                                    .syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");

                            if (addrList.containsValue(mCurUuid)) {
                                addrList.remove(mCurUuid);
                            }
                            // The map is keyed by uuid, so put replaces any address stored earlier
                            // for the same lock.
                            addrList.put(mCurUuid, mCurGatt.getDevice().getAddress());
                            FileUtils.syncHashMapToFile(mContext, addrList, mPhoneNum + "_uuid_addr");
                            mHttpMethod.getBleKey(mContext, uuidCmd.uuid, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    int errorCode = (int) data[0];
                                    if (errorCode == 0) {
                                        mBleKey = (BleKeyInfo) data[1];
                                        // The key's change reply and its ACK then lead on to the
                                        // unlock frame.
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
                            // A lock reporting a different uuid is rejected and nothing is stored.
                            mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "门锁匹配错误");
                        }

                    } else if (mActionMode == Constants.YD_BLE_MODE_CONFIG) {
                        MyLogger.ddLog(TAG).e("mCurUuid is:" + mCurUuid);
                        MyLogger.ddLog(TAG).e("uuidCmd.uuid is:" + uuidCmd.uuid);

                        // Config mode ends here on a match: the address is saved and success is
                        // reported without sending anything more.
                        if (mCurUuid.equals(uuidCmd.uuid)) {
                            HashMap<String, String> addrList = FileUtils
                                    .syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");

                            if (addrList.containsValue(mCurUuid)) {
                                addrList.remove(mCurUuid);
                            }
                            addrList.put(mCurUuid, mCurGatt.getDevice().getAddress());
                            FileUtils.syncHashMapToFile(mContext, addrList, mPhoneNum + "_uuid_addr");
                            mGeneralCallback.onSuccess("恭喜您，配置成功啦");
                        } else {
                            mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "配置设备失败");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MyLogger.ddLog(TAG).i("connectionLog - 配置失败");
                                    // Type 2 marks a failure after connecting, here a lock whose
                                    // uuid differs from the requested one.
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
                // lockInfoType 2 carries the device fields parsed into BleCmdRequestConfigRet;
                // type 1 is the lock's answer to sendUuidCommand.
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
                    if (mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY || mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {

                        // The server issues the uuid and secrets for this device. The trans secret
                        // becomes mCurTranskey for every later encrypted frame, and the trans
                        // secret key is used only to send the uuid.
                        mHttpMethod.getServerUuid(mContext, mCurUuid,
                                mBindLockerInfo, new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... data) {
                                        int errorCode = (int) data[0];
                                        if (errorCode == 0) {
                                            UuidAndSecretInfo uuidAndSecretInfo = (UuidAndSecretInfo) data[1];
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
                    // After the lock accepts the uuid, the server is told registration is done,
                    // and bindUserDevice follows.
                    if (mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY) {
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
                    } else if (mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {
                        MyLogger.ddLog(TAG).e("暗绑进程：开始取系统时间并且发送给设备");
                        // The silence bind sends the server time to the lock straight away,
                        // skipping the register and bind requests used by the normal bind.
                        mHttpMethod.fetchServerTime(mContext, new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... data) {
                                int errorCode = (int) data[0];
                                if (errorCode == 0) {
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
                // The uuid from its eleventh character on is passed to decryption. mCurUuid must
                // have at least 10 characters, or substring throws.
                String counterPrefix = mCurUuid.substring(10);
                MyLogger.ddLog(TAG).e("error code  is: " + bleCmdRet.errorCode);
                if (mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY) {
                    // In both bind modes the battery request follows, and its reply continues the
                    // bind in case 134.
                    sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
                } else if (mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {
                    MyLogger.ddLog(TAG).e("向锁发送电量请求");
                    try {
                        // Blocks the thread delivering this notification for 500 ms before the
                        // battery request.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
                } else if (mActionMode == Constants.YD_BLE_MODE_OPEN_OTA) {
                    if (bleCmdRet.encryptData != null) {
                        MyLogger.ddLog(TAG).e("进入OTA模式返回结果");
                        // After the lock answers the enter-OTA request, the scan for its OTA
                        // advert starts 300 ms later.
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
                // The same uuid suffix used in case 145 feeds decryption, with the message's
                // timestamp and the current transkey.
                String uuid = mCurUuid.substring(10);
                MyLogger.ddLog(TAG).e("接收到post_device_data 数据" + postDeviceRet.toString());
                HashMap<Integer, byte[]> data = null;
                if (postDeviceRet.encryptData != null) {
                    data = StackL2.decryptData(postDeviceRet.encryptData, uuid, time, mCurTranskey);
                }

                // Branches on the first expected tag present in the decrypted map: 16 battery, 164
                // key ids, 68 password ids, 71 passwords, 113 history, 47 firmware. Anything else
                // is taken as the register-finish reply.
                if (data != null) {
                    if (data.containsKey(16)) { // 电量
                        BleCmdBatteryRet batteryRet = new BleCmdBatteryRet(cmd.seqId, data);
                        // Normal bind: the battery is uploaded, the server resets the Bluetooth
                        // token, and the new key is sent to the lock with this lock's uuid,
                        // address and transkey.
                        if (mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY) {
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
                                                    // The mode is read again when the reply arrives,
                                                    // because it may have changed during the server
                                                    // round trips.
                                                    if (mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY || mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {
                                                        BleKeyInfo bleKeyInfo = (BleKeyInfo) data[1];
                                                        MyLogger.ddLog(TAG).e("bleKeyInfo is: " + bleKeyInfo.toString());
                                                        bleKeyInfo.setUuid(mCurUuid);
                                                        bleKeyInfo.setAddress(mCurGatt.getDevice().getAddress());
                                                        bleKeyInfo.setTransKey(mCurTranskey);
                                                        if (mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY || mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {
                                                            // Keys created during either bind are marked as the
                                                            // default key.
                                                            bleKeyInfo.setIs_default(1);
                                                        } else {
                                                            bleKeyInfo.setIs_default(0);
                                                        }
                                                        MyLogger.ddLog(TAG).e("向门锁下发牙钥匙, mCurGatt is: " + String.valueOf(mCurGatt));
                                                        sendBleKeyCommand(mCurGatt, bleKeyInfo, mCurUuid, mCurTranskey);
                                                    } else if (mActionMode == Constants.YD_BLE_MODE_UNLOCK) {
                                                        ArrayList<OpenDoorHistoryInfo> listdata = DeviceInfoManager.getInstance(mContext).syncHistoryFromFile(mCurUuid);
                                                        long localLastTime;
                                                        if (listdata == null || listdata.size() == 0) {
                                                            localLastTime = DingUtils.date2TimeStamp("20010101", "yyyyMMdd");
                                                        } else {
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
                        } else if (mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {
                            // Silence bind: after the battery upload succeeds, the register-finish
                            // frame is sent directly, without a token reset.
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
                        } else if (mActionMode == Constants.YD_BLE_MODE_GET_BATTERY) {
                            mHttpMethod.uploadBattery(mContext, mBindLockerInfo, mCurUuid, batteryRet.battery, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    // The battery level is reported only after the server accepts
                                    // the upload, and as text.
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
                        // The key id list is parsed with the same routine as password ids and
                        // uploaded; the general callback gets the result.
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
                        // Stored as the expected count for the password packets that follow.
                        mPwdIdList = StackL2.parsePwdIdList(data.get(68));
                        MyLogger.ddLog(TAG).e("mPwdIdList size:" + mPwdIdList.size());
                    } else if (data.containsKey(71)) { // 密码列表
                        MyLogger.ddLog(TAG).e("密码列表返回结果:");
                        // The list may arrive over several packets, and each is appended. With 5
                        // ids and packets of 3 and then 2 entries, processing continues only after
                        // the second packet, when both sizes are 5.
                        ArrayList<LockPasswordInfo> pwdList = StackL2.parsePwdList(data.get(71));

                        if (pwdList != null) {
                            MyLogger.ddLog(TAG).e("pwdList size:" + pwdList.size());
                            mLockPasswords.addAll(pwdList);
                        }

                        MyLogger.ddLog(TAG).e("mLockPasswords size:" + mLockPasswords.size() + " mPwdIdList size is: " + mPwdIdList.size());
                        if (mLockPasswords.size() == mPwdIdList.size()) {

                            for (int i = 0; i < mLockPasswords.size(); i++) {
                                // Every entry read from the lock is marked operation 1, stage 3
                                // before it is uploaded or used.
                                mLockPasswords.get(i).setOperation(1);
                                mLockPasswords.get(i).setOperation_stage(3);
                            }

                            if (mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_UPLOAD) {
                                // Uploads with this packet's timestamp; on success,
                                // getPasswordsFromServer's follow-up read of the server list runs.
                                mHttpMethod.uploadPwdList2Server(mContext, mCurUuid,
                                        mLockPasswords, time, new HttpInterface.GeneralCallback() {
                                            @Override
                                            public void onSuccess(Object... data) {
                                                mOperatePwdCallback.onStage(0, "密码列表已经更新");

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
                            } else if (mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_DELETE) {
                                MyLogger.ddLog(TAG).e("取得锁里的密码列表，开始删除指定密码， pwdid is：" + mPwdId);
                                // The delete frame goes out 500 ms later for the id stored in
                                // mPwdId. Its remote reply (tag 88) and ACK finish the delete.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendDelPwdCommand(mCurGatt, mCurUuid, mPwdId, mCurTranskey);
                                    }
                                }, 500);
                            }
                        }
                    } else if (data.containsKey(113)) { // 开门历史记录
                        byte[] historyArray = data.get(113);
                        MyLogger.ddLog(TAG).e("历史记录列表返回结果: " + BytesUtilsBE.byte2HexStr(historyArray));
                        // Tag 241 holds a two-byte count of the records in this packet.
                        byte[] input = data.get(241);
                        int number = BytesUtilsBE.getShort(input[0], input[1]);
                        MyLogger.ddLog(TAG).e("本次返回记录条数：" + number);
                        // Only the first packet of a batch sets the batch size.
                        if (mHistoryNum == -1) {
                            mHistoryNum = number;
                        }

                        // Null from the parser adds nothing.
                        ArrayList<OpenDoorHistoryInfo> historylist = StackL2.parseHistoryList2(historyArray);

                        if (historylist != null) {
                            mOpenDoorHistory.addAll(historylist);
                        }

                        // A count of 0 closes the batch.
                        if (number == 0) { //发送完成全部历史记录包
                            // The collected records are reversed, then the stored local history is
                            // appended, and the merge is written back to the file.
                            Collections.reverse(mOpenDoorHistory);
                            //先获取到本地的历史记录，然后再和新获取的历史记录拼起来
                            mOpenDoorHistory.addAll(DeviceInfoManager.getInstance(mContext).syncHistoryFromFile(mCurUuid));
                            DeviceInfoManager.getInstance(mContext).syncHistoryToFile(mOpenDoorHistory, mCurUuid);
                            if (mActionMode == Constants.YD_BLE_MODE_SYNC_HISTORY) {
                                // A batch of exactly 40 means more records may follow. The next
                                // batch is requested from the newest local time 500 ms later, and
                                // the method returns before anything is uploaded. For example, 40
                                // records loop again; 17 records finish here.
                                if (mHistoryNum == MAX_PACKET_ITEM_NUM) {//历史记录连续传输
                                    MyLogger.ddLog(TAG).e("本次大包同步完成，再请求下个大包");
                                    ArrayList<OpenDoorHistoryInfo> listdata = DeviceInfoManager.getInstance(mContext).syncHistoryFromFile(mCurUuid);
                                    long localLastTime;
                                    if (listdata == null || listdata.size() == 0) {
                                        localLastTime = DingUtils.date2TimeStamp("20010101", "yyyyMMdd");
                                    } else {
                                        // Milliseconds to seconds for the lock.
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
                                    // Reset so the next batch's first packet sets the size again.
                                    mHistoryNum = -1;
                                    return;
                                } else {
                                    // Clears BleStack's static buffer before the upload starts.
                                    BleStack.mBuffer = null;
                                    if (mActionMode == Constants.YD_BLE_MODE_SYNC_HISTORY) {
                                        if (mHistoryCallback != null) {
                                            mHistoryCallback.onStage(Constants.YD_BLE_ERROR_CODE_SUCCESS, "同步历史记录成功");
                                        }
                                    }
                                }
                                MyLogger.ddLog(TAG).e("所有历史记录同步完成，开始上传服务器");
                                // The server's newest record time decides which merged entries to
                                // upload; afterwards the lock is told to delete its records up to
                                // that time.
                                mHttpMethod.getLatestHistoryTimeStampFromServer(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... data) {
                                        int errorCode = (int) data[0];
                                        if (errorCode == 0) {
                                            long time = (long) data[1];
                                            MyLogger.ddLog(TAG).e("把新的历史记录上传到服务器" + mOpenDoorHistory.size());
                                            if (mOpenDoorHistory != null && mOpenDoorHistory.size() > 0) {
                                                int pos = mOpenDoorHistory.size();
                                                // The merged list is newest first. Finds the first
                                                // entry not newer than the server's latest time,
                                                // then uploads the entries before it.
                                                for (int i = 0; i < mOpenDoorHistory.size(); i++) {
                                                    // With a server time of 1000 and entry times 3000,
                                                    // 2000, 1000 and 500, pos becomes 2 and only the
                                                    // first two entries are uploaded.
                                                    if (mOpenDoorHistory.get(i).getTime() <= time) {
                                                        pos = i;
                                                        break;
                                                    }
                                                }
                                                // subList is a view of the merged list, but it is
                                                // serialized to JSON at once, so the clear in
                                                // sendDeleteHistoryCommand does not affect what is
                                                // uploaded.
                                                List<OpenDoorHistoryInfo> newList = mOpenDoorHistory.subList(0, pos);

                                                Gson gson = new Gson();
                                                MyLogger.ddLog(TAG).e("上传的历史记录数据：" + gson.toJson(newList));
                                                uploadHistory2Server(gson.toJson(newList));
                                            } else {
                                                MyLogger.ddLog(TAG).e("没有要上传的历史记录数据");
                                                if (mActionMode == Constants.YD_BLE_MODE_CONFIG) {
                                                    mGeneralCallback.onSuccess();
                                                }
                                                getOpenDoorHistoryFromServerWithoutUpdate(mContext, mCurUuid, mHistoryEndTime, mHistoryOffset, mHistoryLimit, mHistoryCallback);
                                            }

                                            MyLogger.ddLog(TAG).e("向锁发送删除锁里的旧的记录的命令");
                                            // Milliseconds to seconds for the lock's
                                            // delete-history command.
                                            sendDeleteHistoryCommand(mCurGatt, mCurUuid, mCurTranskey, time / 1000);


                                        } else if (errorCode == 1004) {
                                            // Error 1004 uploads every entry newer than the fixed
                                            // start date and sends no delete command to the lock.
                                            long time = DingUtils.date2TimeStamp("20010101", "yyyyMMdd");

                                            if (mOpenDoorHistory != null && mOpenDoorHistory.size() > 0) {
                                                int pos = mOpenDoorHistory.size();
                                                for (int i = 0; i < mOpenDoorHistory.size(); i++) {
                                                    if (mOpenDoorHistory.get(i).getTime() <= time) {
                                                        pos = i;
                                                        break;
                                                    }
                                                }
                                                List<OpenDoorHistoryInfo> newList = mOpenDoorHistory.subList(0, pos);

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
                            } else if (mActionMode == Constants.YD_BLE_MODE_UNLOCK) {
                                // In unlock mode the finished history is followed by a server time
                                // fetch and a UTC time command.
                                mHttpMethod.getServerTime(mContext, new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... data) {
                                        int errorCode = (int) data[0];
                                        if (errorCode == 0) {
                                            String time = (String) data[1];
                                            // The server returns this time as decimal text.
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
                        // Tag 47 holds a nested tag map: 46 protocol, 51 hardware, 52 app and 53
                        // zigbee version, each decoded from bytes with the platform's default
                        // charset. A missing or empty tag stays an empty string.
                        HashMap<Integer, byte[]> tempDate = StackL2.parseMap(data.get(47));
                        String protocol_version = "";
                        String hardware_version = "";
                        String app_version = "";
                        String zigbee_version = "";
                        if (tempDate.containsKey(46)) {
                            byte[] arrays = tempDate.get(46);
                            if (arrays != null && arrays.length > 0) {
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
                        // Any other encrypted report is taken as register finish: the lock's
                        // address is saved under its uuid, and then the server is told according
                        // to the bind mode.
                        HashMap<String, String> addrList = FileUtils
                                .syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");
                        if (addrList.containsValue(mCurUuid)) {
                            addrList.remove(mCurUuid);
                        }
                        addrList.put(mCurUuid, mCurGatt.getDevice().getAddress());
                        FileUtils.syncHashMapToFile(mContext, addrList, mPhoneNum + "_uuid_addr");
                        MyLogger.ddLog(TAG).e("registFinish");
                        if (mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {//暗绑进程
                            mHttpMethod.deviceRegisterOk(mContext, mCurUuid,"ok", new HttpInterface.GeneralCallback() {

                                @Override
                                public void onSuccess(Object... data) {
                                    int errorCode = (int) data[0];
                                    MyLogger.ddLog(TAG).e("registFinish errorCode" + errorCode);

                                    if (errorCode == 0) {
                                        // Silence bind succeeds only when the server answers code
                                        // 0; other codes and errors give no callback.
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

                        } else if (mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY) {

                            // The normal bind ends by marking the key as used on the server.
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
                // Kept for password-list uploads that follow this reply.
                mRspStamp = cmdEncryptRet.timeStamp;
                HashMap<Integer, byte[]> remoteData = StackL2.decryptData(cmdEncryptRet.encryptData, mCurUuid.substring(10), cmdEncryptRet.timeStamp, mCurTranskey);
                // Tag 130 holds the command id echoed back in the response. Tags 94, 87, 88 and
                // 163 mark a key change, a password add, a password delete and a key id.
                if (remoteData.containsKey(94)) { // 蓝牙钥匙变更
                    int cmdId = BytesUtilsBE.byteInt(remoteData.get(130));
                    byte[] keyInfo = remoteData.get(94);
                    // The first two bytes hold the result; for passwords, the next two hold the
                    // id.
                    int result = BytesUtilsBE.getShort(keyInfo[0], keyInfo[1]);
                    MyLogger.ddLog("111").e("blekeyError:" + result);
                    // Results 1000 and 1101 mark the key used on the server and send a type-1
                    // response, whose ACK continues the flow in receiveData. Other results send
                    // nothing.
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
                    int result = BytesUtilsBE.getShort(pwdInfo[0], pwdInfo[1]);
                    // The id returned by the lock replaces the one stored in mPwdId and is written
                    // into the pending password.
                    mPwdId = BytesUtilsBE.getShort(pwdInfo[2], pwdInfo[3]);
                    if (null != mPwd) {
                        mPwd.setId(mPwdId);
                        mPwd.setOperation_stage(3);
                    }
                    //添加密码
                    if (result == 1000 || result == 1101) {
                        MyLogger.ddLog(TAG).e("添加密码返回，开始sendRemoteRspCommand");
                        // Type 2 records the seq id whose ACK stores the password locally.
                        sendRemoteRspCommand(mCurGatt, mCurUuid, mCurTranskey, cmdId, 0, 2);
                    } else {
                        mOperatePwdCallback.onError(result, "添加密码失败");
                    }
                } else if (remoteData.containsKey(88)) { //删除密码
                    MyLogger.ddLog(TAG).e("删除密码返回结果");
                    int cmdId = BytesUtilsBE.byteInt(remoteData.get(130));
                    byte[] delpwdInfo = remoteData.get(88);
                    int deletepwdError = BytesUtilsBE.getShort(delpwdInfo[0], delpwdInfo[1]);
                    mPwdId = BytesUtilsBE.getShort(delpwdInfo[2], delpwdInfo[3]);
                    MyLogger.ddLog(TAG).e("deletepwdError:" + deletepwdError + " deletepwdId:" + mPwdId);
                    // Only result 1000 counts as a successful delete; type 3 records the seq id
                    // whose ACK uploads the trimmed list.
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
                // Lock errors are only logged here; no callback is called.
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
                // Success reports to the caller, sets the success flag and logs type 1. The break
                // skips the failure callback below.
                if (error == 0) {
                    errorCode = Constants.YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS;
                    // The returned locker info is not used.
                    DeviceInfoManager.getInstance(mContext).getLockerInfo(mCurUuid);
                    mGeneralCallback.onSuccess(errorCode, "开锁成功");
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
                    break;

                } else {
                    // Maps the lock's unlock error to a Constants code: 4 token invalid, 2 or 3
                    // timestamp error, 6 lock reset, 5 uuid mismatch, 1 unknown, and any other
                    // value 1. For example, lock error 3 becomes the timestamp error.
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
                        errorCode = 1;
                    }
                    int finalErrorCode = errorCode;


                    // Type 2 marks a failure after connecting, with the mapped code in the
                    // message.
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

                // Reached only on failure, because the success path breaks out earlier.
                if (mGeneralCallback != null) {
                    MyLogger.ddLog(TAG).e("开锁失败，开始回调");
                    mGeneralCallback.onError(errorCode, "开锁失败");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the descriptor exists, its value was set, its write was queued, and
     * local notification was turned on. The descriptor is written with the enable value whatever
     * enabled is.
     */
    private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        boolean ret = false;
        if ((gatt != null)) {
            // 0x2902 is the standard Client Characteristic Configuration descriptor, which turns
            // on notifications at the lock.
            UUID descriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);

            if (descriptor != null) {
                ret = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The descriptor write result arrives in onDescriptorWrite, which starts
                // doSendReq.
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
        // Needs mBleAdapter, so initialize must have run.
        return mBleAdapter.isEnabled();
    }

    /**
     * Get the nearest device from the ArrayList<ScanDeviceInfo> object.
     *
     * @return BluetoothDevice object
     */
    protected BluetoothDevice getNearestDevice() {
        // Returns the entry with the highest rssi, or null for an empty list. For rssi values -80,
        // -60 and -70 it picks the -60 device; on a tie, the earlier entry wins.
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
        // 0xFF is the advertising type for manufacturer-specific data; null means the advert has
        // none.
        byte data[] = adv_report_parse((byte) 0xFF, scanRecord);
        if (data != null) {
            String tmpStr = DingTextUtils.convertToHexString(data);
            MyLogger.ddLog(TAG).e("厂商信息:" + DingTextUtils.convertToHexString(data) + " length:" + tmpStr.length());
        }
        // Searching for the OTA address: a device named "YD" with matching manufacturer data ends
        // the scan task, clears the list, drops the pending window-end check and starts the
        // firmware transfer.
        if (mActionMode == Constants.YD_BLE_MODE_GET_OTA_ADDRESS && data != null) {
            String tmpStr = DingTextUtils.convertToHexString(data);
            if (!TextUtils.isEmpty(bluetoothDevice.getName()) && bluetoothDevice.getName().equals("YD")
                    && tmpStr.equalsIgnoreCase("15300a")) {
                MyLogger.ddLog(TAG).e("找到了新的OTA地址：" + bluetoothDevice.getAddress());
                stopScan();
                stopScanTask();
                mScanDeviceList.clear();
                mHandler.removeMessages(MSG_SCAN_BLE_TIMEOUT);
                updateOtaFile(bluetoothDevice);
            }
        }

        // Only devices named "DingDing" stronger than -85 dBm become connect candidates.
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
        // Long-link request with status 2 and no options, written on the given link. The private
        // overload does the same with the field values.
        HashMap<Integer, byte[]> sceneParam = new HashMap<>();
        mData = BleStack.constructSetDeviceStatus(uuid, transkey, 2, sceneParam);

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
        // Walks advertising structures made of a length byte, a type byte and length-1 data bytes.
        // For bytes 02 01 06 03 FF AA BB 00, the first field skips to index 3 and the second
        // returns AA BB. Returns null when no field matches.
        int index = 0;
        int length = scanRecord.length;
        byte[] advData = null;

        while (index < (length - 1)) {
            int field_length = scanRecord[index] & 0xFF;
            // A zero length ends the walk, as does a field that would run past the record.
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
            // Skips the length byte plus the field it counts.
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
        // Adds a device once per address; a later advert from the same address keeps the first
        // rssi.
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

        // Duplicate addresses and signals below the floor are not added.
        if (!deviceFound && rssi >= BLE_LOWEST_ADDDEVICE_RSSI) {
            ScanDeviceInfo deviceInfo = new ScanDeviceInfo();
            deviceInfo.setBleDevice(device);
            deviceInfo.setRssi(rssi);
            mScanDeviceList.add(deviceInfo);
        }
    }

    /**
     * Binds the lock to the user on the server, then fetches server time and sends it to the lock.
     * The lock's encrypted answer (case 145) leads on to the battery request.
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

        // Writes the key to the lock. The lock reports the change as case 139 with tag 94, and the
        // response to that records the ACK seq id.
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
        // Clears the collected door-open history and the batch count before a new time sync.
        mOpenDoorHistory.clear();
        mHistoryNum = -1;
        // Status 34 with tag 0x80 carrying a start time in seconds. The lock answers with history
        // packets tagged 113, which case 134 collects.
        HashMap<Integer, byte[]> sceneParam = new HashMap<>();
        byte timeStamp[] = new byte[6];

        // time is in seconds and split into six date parts, each cast to a byte.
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

        // The type chooses which seq id field records bytes 6 and 7 of the built frame: 1 key, 2
        // added password, 3 deleted password. Any other type returns without sending.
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

        // The service is looked up on mCurGatt, but the delayed write uses the gatt argument.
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

                // Written one second later; another frame set in mData during that time would be
                // sent instead.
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

        // Status 22 with no options tells the lock that registration is finished; its encrypted
        // reply ends the bind in case 134.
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
     * Reads the stored token only while the field is empty, so a missing preference is read again
     * on each call.
     */
    public String getAccessToken() {

        if (TextUtils.isEmpty(mAccessToken)) {
            mAccessToken = SPUtil.getInstance(mContext).get("access_token", "");
        }
        return mAccessToken;
    }

    /**
     * Same lazy load for the phone number, which keys the local address file.
     */
    public String getPhoneNum() {

        if (TextUtils.isEmpty(mPhoneNum)) {
            mPhoneNum = SPUtil.getInstance(mContext).get("phone_number", "");
        }

        return mPhoneNum;
    }

    /**
     * Kept in memory only; it is not saved to preferences.
     */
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
        // Without a stored address, scans for the strongest lock. With one, gets a key locally or
        // from the server, resetting it on the server if needed, then either sends to an open link
        // or scans for that address to connect.
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        mOpenLockIsSuccess = false;
        MyLogger.ddLog(TAG).e("strat open lock, uuid is: " + uuid);
        MyLogger.ddLog(TAG).e("strat open lock, mCurTranskey is: " + (mCurTranskey == null ? "null" : "******"));
        MyLogger.ddLog(TAG).e("strat open lock, GeneralCallback is: " + (mCurTranskey == null ? "null" : "success"));

        setActionMode(Constants.YD_BLE_MODE_UNLOCK);
        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

        // Reads mPhoneNum directly. It is filled by getPhoneNum, which initialize calls, by
        // setPhoneNum, or by a successful setAccessToken.
        mBleAddress = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);

        //没有配置过蓝牙门锁
        if (TextUtils.isEmpty(mBleAddress)) {
            MyLogger.ddLog(TAG).e("锁没有配置过，开始扫描");
            needDirectConnectAddress = null;
            startScanTask();
        } else {

            try {
                // On an invalid address the exception is only logged and mDevice keeps its earlier
                // value, which the paths below use.
                mDevice = mBleAdapter.getRemoteDevice(mBleAddress);
            } catch (IllegalArgumentException e) {//传入非法地址时抛异常
                MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
            }
            BleKeyInfo bleKey = mDeviceInfoManger.getBleKey(mCurUuid);
            if (bleKey == null) {
                //本地没有从服务器上取钥匙
                MyLogger.ddLog(TAG).e("本地没有蓝牙钥匙，开始从服务器上取钥匙");
                mHttpMethod.getBleKey(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... result) {
                        int code = (int) result[0];
                        if (code == 0) {
                            BleKeyInfo bKey = (BleKeyInfo) result[1];
                            mBleKey = bKey;
                            // The key's used state decides later whether doSendReq sends the
                            // unlock or the key first.
                            mBleKeyUsed = bKey.getUsed();
                            mDeviceInfoManger.addBleKey(bKey);
                            MyLogger.ddLog(TAG).e("ble token is:" + (mBleKey.getToken() == null ? "null" : "******"));
                            // An idle link scans for the stored address instead of connecting
                            // straight away; an open link sends the key now.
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
                            // Any non-zero key code leads to a token reset on the server, whose
                            // new key is handled the same way.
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
                // A link object that exists but is not connected is closed before the scan.
                if (mCurGatt == null || mIsConnect == false) {
                    if (mCurGatt != null) {
                        mCurGatt.close();
                        mCurGatt = null;
                    }
                    MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                    needDirectConnectAddress = mDevice.getAddress();
                    startScanTask();
                } else {
                    // A used key unlocks at once; otherwise the key is sent first.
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

    public void updateBleUsedState(String uuid)   //  通知服务器我已经本地使用了...
    {

        // After the server accepts, the unlock uses the key in local storage for this uuid rather
        // than mBleKey. Code 1003 reports an error; other non-zero codes give no callback.
        mHttpMethod.updateBleUsedState(mContext, uuid, new HttpInterface.GeneralCallback()
        {
            @Override
            public void onSuccess(Object... values)
            {
                int errorCode = (Integer) values[0];
                if (errorCode == 0)
                {
                    sendUnlockCommand(mCurGatt, mDeviceInfoManger.getBleKey(uuid), -255, 1);
                } else if (errorCode == 1003)
                {
                    mGeneralCallback.onError(1003, "连接服务器失败");
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                mGeneralCallback.onError(1002, "连接服务器失败");
            }

            @Override
            public void onWrong(String message)
            {

            }
        });
    }

    /**
     * Sends nothing when the frame builder returns null.
     */
    private void sendUnlockCommand(BluetoothGatt gatt, BleKeyInfo bleKeyInfo,
                                   int rssi, int actionType)  // 发送开锁指令...
    {
        MyLogger.ddLog("111").e("unlock blekey:" + bleKeyInfo.getToken());
        mData = BleStack.constructUnlock(bleKeyInfo, rssi, actionType);
        if (mData != null)
        {
            mUartService = gatt.getService(UUID.fromString(
                    "6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartService != null)
            {
                mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                if (mUartROCharatoristic != null)
                {
                    mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    mOffset = 0;
                    sendData(gatt);
                }
            }
        }
    }

    public void delBleKeyOfServer(Context context, String uuid, String adminPhone,
                                  final YDBleCallback.GeneralCallback actionListener)
    {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        // Server request only; nothing is sent to the lock.
        mHttpMethod.delBleKeyOfServer(context, uuid, adminPhone, new HttpInterface.GeneralCallback()
        {
            @Override
            public void onSuccess(Object... values)
            {
                actionListener.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                actionListener.onError(errorCode, errorInfo);
            }

            @Override
            public void onWrong(String message)
            {

            }
        });
    }

    public void updateBleKeyListOfLock(Context context, final String uuid,
                                       ArrayList<Integer> bleKeyIdList,
                                       final YDBleCallback.GeneralCallback actionListener)
    {
        // Sends the sync frame at once on an open link; otherwise connects directly, and doSendReq
        // builds the same frame once notifications are on.
        mContext = context;
        mCurUuid = uuid;
        mBleKeyIdList = bleKeyIdList;

        mGeneralCallback = actionListener;
        setActionMode(Constants.YD_BLE_MODE_UPDATE_BLE_KEY_LIST_OF_LOCK);

        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

        String lockAddress = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);

        try
        {
            // getRemoteDevice throws IllegalArgumentException for a missing or malformed address;
            // the callback then gets the not-found error.
            mDevice = mBleAdapter.getRemoteDevice(lockAddress);
            // 在此处判断是否已连接上锁
            if (mCurGatt != null && mIsConnect)            //  指不为空说明是开着的
            {
                sendUpdateBleKeyList2Lock(mCurGatt);
            } else
            {
                // Connects directly, without a scan, and arms the connect-status check.
                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());

                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
            }
        } catch (IllegalArgumentException exception)
        {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
            actionListener.onError(Constants.YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND, "未找到设备");
        }

    }

    /**
     * 获取智能锁的所有绑定用户
     */
    public void getBleKeyListFromServer(Context context, String uuid,
                                        final YDBleCallback.GeneralCallback actionListener)
    {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        // A non-zero code gives no callback; code 0 passes the user list from values[1].
        mHttpMethod.getBleKeyListFromServer(context, uuid, new YDBleCallback.GeneralCallback()
        {

            @Override
            public void onSuccess(Object... values)
            {
                int errorCode = (Integer) values[0];
                if (errorCode == 0)
                {
                    List<SlaveUserInfo> slaveUserList = (List<SlaveUserInfo>) values[1];
                    actionListener.onSuccess(slaveUserList);
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                actionListener.onError(errorCode, errorInfo);
            }

        });
    }

    public void resetBleKey(Context context, String uuid, final YDBleCallback.GeneralCallback actionListener)
    {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        // After the server resets the token, the new key state is read back and reported.
        mHttpMethod.resetBleToken(context, uuid, new HttpInterface.GeneralCallback()
        {
            @Override
            public void onSuccess(Object... values)
            {
                checkAndResetBleKey(mContext, mCurUuid);
            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                actionListener.onError(errorCode, errorInfo);
            }

            @Override
            public void onWrong(String message)
            {

            }
        });

    }

    /**
     * Code 0 reports the DeviceInfo from values[1]; any other code reports success with no
     * arguments. onWrong schedules the same query again after 3 s.
     */
    private void checkAndResetBleKey(Context context, String uuid)
    {
        mHttpMethod.getBleKeyFromServer(context, uuid, new HttpInterface.GeneralCallback()
        {
            @Override
            public void onSuccess(Object... values)
            {
                int errorCode = (Integer) values[0];
                if (errorCode == 0)
                {
                    DeviceInfo performResetBleKeyInfo = (DeviceInfo) values[1];
                    mGeneralCallback.onSuccess(performResetBleKeyInfo);
                } else
                {
                    mGeneralCallback.onSuccess();
                }

            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                mGeneralCallback.onError(errorCode, errorInfo);
            }

            @Override
            public void onWrong(String message)
            {
                //每3秒一轮询
            	Message resetBleKeyMessage = new Message();
                resetBleKeyMessage.what = MSG_GET_BLE_KEY_FROM_SERVER;
                mHandler.sendMessageDelayed(resetBleKeyMessage,
                        3000L);
            }
        });
    }

    /**
     * 写入用户Token
     */
    public void setAccessToken(Context context, final String token,
                               final YDBleCallback.GeneralCallback actionListener)
    {
        // Stores the token in memory and checks it with the server. On success the token and phone
        // are saved to preferences and the username and phone are returned; a non-zero code gives
        // no callback.
        mContext = context;
        // The token is held in memory before the server has checked it, and dropped again when the
        // server refuses it, so later requests use the stored token.
        mAccessToken = token;
        mGeneralCallback = actionListener;
        MyLogger.ddLog(TAG).e("用户传进来的Token");
        mHttpMethod.checkAccessToken(token, new HttpInterface.GeneralCallback()
        {
            @Override
            public void onSuccess(Object... values)
            {
                int errorCode = (Integer) values[0];
                if (errorCode == 0)
                {
                    UserInfo userInfo = (UserInfo) values[1];
                    mAccessToken = token;
                    mPhoneNum = userInfo.getPhone();
                    MyLogger.ddLog(TAG).e("用户传进来的Token存在本地");
                    SPUtil.getInstance(mContext).put("access_token", token);
                    SPUtil.getInstance(mContext).put("phone_number", userInfo.getPhone());
                    actionListener.onSuccess(userInfo.getUsername(), userInfo.getPhone());
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                mAccessToken = null;
                actionListener.onError(errorCode, errorInfo);
            }

            @Override
            public void onWrong(String message)
            {

            }
        });
    }

    /**
     * 删除access access_token
     */
    public void delAccessToken(Context context)
    {
        // Clears the in-memory token and its preference.
        mAccessToken = null;
        SPUtil.getInstance(context).remove("access_token");

    }

    /**
     * 断开连接
     */
    public void stopConnect()
    {
        // Disconnect only; onConnectionStateChange closes the link and clears the fields when the
        // disconnect arrives.
        if (mCurGatt != null)
            mCurGatt.disconnect();

    }

    /**
     * 下发密码到锁端
     * 下载密码途中，可以监听callback的回调函数，来判断是否成功
     */

    public void writePassword2Lock(Context context, String uuid,
                                   LockPasswordInfo pwd, YDBleCallback.OperatePwdCallback actionListener)
    {
        // Sends the add frame at once on an open link; otherwise connects and doSendReq sends it.
        // The lock's tag-87 reply and the ACK to the response store and upload the password.
        mContext = context;
        mCurUuid = uuid;
        mPwd = pwd;

        mOperatePwdCallback = actionListener;
        MyLogger.ddLog(TAG).e("writePassword2Lock mCurTranskey is: " + mCurTranskey);
        setActionMode(Constants.YD_BLE_MODE_MANAGER_PWD_ADD);

        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

        String lockAddress = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);

        try
        {
            mDevice = mBleAdapter.getRemoteDevice(lockAddress);
            // 在此处判断是否已连接上锁
            if (mCurGatt != null && mIsConnect)            //  指不为空说明是开着的
            {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                sendAddPwdCommand(mCurGatt, pwd, mCurUuid, mCurTranskey);
            } else
            {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
            }
        } catch (IllegalArgumentException exception)
        {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
            actionListener.onError(Constants.YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND, "未找到设备");
        }
    }

    /**
     * 删除锁端密码，先读取锁的密码列表
     */
    public void delPasswordOfLock(Context context, String uuid, int passwordId, boolean force,
                                  YDBleCallback.OperatePwdCallback actionListener)
    {
        // The lock's list is read first, and the delete frame goes out after the list is complete.
        // The id and force flag stay in fields for that later step.
        mContext = context;
        mCurUuid = uuid;
        mPwdId = passwordId;
        mForceDelPwd = force;
        mOperatePwdCallback = actionListener;
        // Clearing makes the size comparison with the id list start from zero.
        if (mLockPasswords != null)
            mLockPasswords.clear();

        setActionMode(Constants.YD_BLE_MODE_MANAGER_PWD_DELETE);

        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

        String lockAddress = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);

        try
        {
            mDevice = mBleAdapter.getRemoteDevice(lockAddress);

            // 在此处判断是否已连接上锁
            if (mCurGatt != null && mIsConnect)            //  指不为空说明是开着的
            {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");

                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
            } else
            {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");

                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());

                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
            }
        } catch (IllegalArgumentException exception)
        {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
            actionListener.onError(Constants.YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND, "未找到设备");
        }
    }

    /**
     * 下载密码列表
     * 下载密码列表途中，可以监听callback的回调函数，来判断是否成功
     */
    public void updatePasswords2Server(Context context, final String uuid,
                                       YDBleCallback.OperatePwdCallback actionListener)
    {
        // Reads the lock's password list and uploads it to the server, sending now on an open link
        // or after connecting.
        mContext = context;
        mCurUuid = uuid;
        mOperatePwdCallback = actionListener;
        if (mLockPasswords != null)
            mLockPasswords.clear();

        setActionMode(Constants.YD_BLE_MODE_MANAGER_PWD_UPLOAD);

        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

        String lockAddress = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);

        try
        {
            mDevice = mBleAdapter.getRemoteDevice(lockAddress);

            // 在此处判断是否已连接上锁
            if (mCurGatt != null  && mIsConnect)            //  指不为空说明是开着的
            {

                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");

                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
            } else
            {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");

                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());

                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
            }
        } catch (IllegalArgumentException exception)
        {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
            actionListener.onError(Constants.YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND, "未找到设备");
        }
    }

    /**
     * 读取锁在服务器中的密码列表
     * 读取密码列表途中，可以监听callback的回调函数，来判断是否成功
     */
    public void getPasswordsFromServer(Context context, final String uuid, YDBleCallback.OperatePwdCallback actionListener)
    {
        // The flag makes the upload flow read the server list afterwards, and also when the link
        // fails in upload mode.
        mContext = context;
        mCurUuid = uuid;
        mOperatePwdCallback = actionListener;
        mIsGetPasswordFromServer = true;

        // Passes the stored callback, the same object as actionListener.
        updatePasswords2Server(context, uuid, mOperatePwdCallback);

    }

    public void getPasswordsFromServerWithoutUpdate(Context context, String uuid, final YDBleCallback.OperatePwdCallback actionListener)
    {

        MyLogger.ddLog(TAG).e("开始从服务器读取密码列表");

        // Code 0 returns the list from values[1]; other codes give no callback.
        mHttpMethod.getPasswordsFromServer(context, uuid, new HttpInterface.GeneralCallback()
        {
            @Override
            public void onSuccess(Object... values)
            {
                int errorCode = (Integer) values[0];

                if (errorCode == 0)
                {
                    List<LockPasswordInfo> passwords = (List<LockPasswordInfo>) values[1];
                    actionListener.onSuccess(passwords);
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                actionListener.onError(errorCode, errorInfo);
            }

            @Override
            public void onWrong(String message)
            {

            }
        });
    }

    /**
     * 获取历史开锁记录
     */
    public void getOpenDoorHistoryFromServer(Context context, String uuid, long endTime, int offset,
            int limit, final YDBleCallback.HistoryCallback actionListener)      // 这个是来：获取开锁记录...
    {
        // Asks the server for its newest history time, then has the lock send newer records. The
        // records are uploaded and the server page for endTime, offset and limit is returned.
        mContext = context;
        mCurUuid = uuid;
        mHistoryEndTime = endTime;
        mHistoryOffset = offset;
        mHistoryLimit = limit;

        MyLogger.ddLog(TAG).e("getOpenDoorHistoryFromServer mCurTranskey is: " + mCurTranskey);

        mOpenDoorHistory.clear();
        mHistoryCallback = actionListener;
        setActionMode(Constants.YD_BLE_MODE_SYNC_HISTORY);

        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);
        final String lockAddress = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);

        mHttpMethod.getLatestHistoryTimeStampFromServer(context, uuid, new HttpInterface.GeneralCallback()
        {
            @Override
            public void onSuccess(Object... values)
            {
                int errorCode = (Integer) values[0];

                if (errorCode != 0)
                {

                    MyLogger.ddLog(TAG).e("服务器上没有历史记录");
                }

                long latestHistoryTime = (Long) values[1];
                // values[1] is read whatever the code; the stored time is in milliseconds.
                mHistoryLatestTime = latestHistoryTime;

                MyLogger.ddLog(TAG).e("从服务器上取得的历史记录时间戳是：" + latestHistoryTime);

                try
                {
                    mDevice = mBleAdapter.getRemoteDevice(lockAddress);
                    // 在此处判断是否已连接上锁
                    if (mCurGatt != null  && mIsConnect)            //  指不为空说明是开着的
                    {
                        MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");

                        mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");

                        //获取transKey
                        if (!TextUtils.isEmpty(mCurTranskey))
                        {

                            // Milliseconds to seconds for the lock.
                            sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, latestHistoryTime / 1000L);
                        }else
                        {
                            mHttpMethod.fetchTransKey(mContext, mCurUuid, new HttpInterface.GeneralCallback()
                            {
                                @Override
                                public void onSuccess(Object... values)
                                {
                                    int errorCode = (Integer) values[0];
                                    if (errorCode == 0)
                                    {
                                        String transKey = (String) values[1];
                                        try
                                        {
                                            // fetchTransKey hands over the transKey already
                                            // decrypted, as in doSendReq; a failure here reaches
                                            // the history callback.
                                            mCurTranskey = transKey;
                                            sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, latestHistoryTime / 1000L);
                                        } catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            mHistoryCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_FAILED, "同步历史记录失败");
                                        }
                                        MyLogger.ddLog(TAG).e("transKey fetched");
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorInfo)
                                {
                                    mHistoryCallback.onError(errorCode, errorInfo);
                                }

                                @Override
                                public void onWrong(String message)
                                {

                                }
                            });
                        }
                    } else
                    {
                        MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");

                        // No connect-status check is posted here; checkConnectStatus acts only in
                        // unlock, connect-lock and long-link modes.
                        mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());

                        mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT, "正在连接设备...");
                    }
                } catch (IllegalArgumentException exception)
                {
                    MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
                    mHistoryCallback.onError(Constants.YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND, "未找到设备");
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                // Server errors are reported through onStage, not onError.
                actionListener.onStage(errorCode, errorInfo);
            }

            @Override
            public void onWrong(String message)
            {

            }
        });

    }

    public void getOpenDoorHistoryFromServerWithoutUpdate(Context context, String uuid, long endTime,
            int offset, int limit, final YDBleCallback.HistoryCallback actionListener)
    {
        mContext = context;
        mCurUuid = uuid;
        mHistoryEndTime = endTime;
        mHistoryOffset = offset;
        mHistoryLimit = limit;
        mHistoryCallback = actionListener;

        // Code 0 reports the records from values[1]; server errors go to onStage.
        mHttpMethod.getOpenDoorHistory(context, uuid, endTime, offset, limit, new HttpInterface.GeneralCallback()
        {
            @Override
            public void onSuccess(Object... values)
            {
                int errorCode = (Integer) values[0];
                if (errorCode == 0)
                {
                    List<OpenDoorHistoryInfo> historyInfos = (List<OpenDoorHistoryInfo>) values[1];

                    MyLogger.ddLog(TAG).e("读取到的历史记录条数：" + historyInfos.size());

                    mHistoryCallback.onSuccess(historyInfos);
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                mHistoryCallback.onStage(errorCode, errorInfo);
            }

            @Override
            public void onWrong(String message)
            {

            }
        });

    }

    /**
     * Uses mHistoryLatestTime from an earlier getOpenDoorHistoryFromServer call, or the fixed
     * start date when it is still 0.
     */
    public void uploadOpenDoorHistory2Server(Context context, String uuid,
                                             final YDBleCallback.HistoryCallback actionListener)
    {
        mContext = context;
        mCurUuid = uuid;
        mHistoryCallback = actionListener;

        setActionMode(Constants.YD_BLE_MODE_SYNC_HISTORY);

        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);
        String lockAddress = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);

        try
        {
            mDevice = mBleAdapter.getRemoteDevice(lockAddress);
            // 在此处判断是否已连接上锁

            if (mCurGatt != null && mIsConnect)            //  指不为空说明是开着的
            {
                sendUpdateHistoryCmd();
            } else
            {
                // Connects without arming the connect-status check; doSendReq sends the time
                // command after notifications are on.
                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
            }
        } catch (IllegalArgumentException exception)
        {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
            actionListener.onError(Constants.YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND, "未找到设备");
        }
    }

    /**
     * Status 23 with tag 128 carrying a time in seconds; the collected history and batch count are
     * cleared first.
     */
    public void sendDeleteHistoryCommand(BluetoothGatt gatt, String uuid, String transkey, long time) {

        mHistoryNum = -1;
        mOpenDoorHistory.clear();

        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        byte[] timeBytes = new byte[]{
                (byte) DingUtils.getYear(time), (byte) DingUtils.getMonth(time),
                (byte) DingUtils.getDay(time), (byte) DingUtils.getHour(time),
                (byte) DingUtils.getMinute(time), (byte) DingUtils.getSecond(time)
        };

        map.put(128, timeBytes);

        mData = BleStack.constructSetDeviceStatus(uuid, transkey,
                23, map);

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
     * Needs mHistoryCallback to be set before it is called.
     */
    private void uploadHistory2Server(String events) {
        MyLogger.ddLog(TAG).e("开始向服务器上传历史记录");
        // The chain is: upload the events, tell the server the upload is finished, then fetch
        // the history page with the end time, offset and limit saved in the fields. mHistoryCallback
        // must already be set. A reply that cannot be read arrives as onError at either step.
        mHttpMethod.uploadHistory2Server(mContext, mCurUuid, events,new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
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


        // Sends the battery request now on an open link; otherwise connects directly and doSendReq
        // sends it.
        mContext = context;
        mCurUuid = uuid;
        mBatteryCallback = actionListener;               // setup callback listener

        // 设置当前操作模式
        setActionMode(Constants.YD_BLE_MODE_GET_BATTERY);

        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);
        String address = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);
        try {
            // A missing or invalid Bluetooth address makes getRemoteDevice throw
            // IllegalArgumentException, and the callback gets the not-found error.
            mDevice = mBleAdapter.getRemoteDevice(address);

            if ((mCurGatt != null) && mIsConnect) {
                MyLogger.ddLog(TAG).e("entry into getBatteryInfo, device is:" + mDevice.toString() + "mCurGatt has connected");
                sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
            } else {
                MyLogger.ddLog(TAG).e("entry into getBatteryInfo, device is:" + mDevice.toString() + "mCurGatt is null");
                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
            actionListener.onError(Constants.YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND, "未找到设备");
        }
    }


    /**
     * Config mode: scans for the strongest lock and checks its uuid in case 5 of handleCommand.
     */
    private void startMatchLock(Context context, String uuid, YDBleCallback.GeneralCallback actionListener) {

        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;

        // no fixed address, find the lock by scanning
        needDirectConnectAddress = null;

        // 设置当前操作模式
        setActionMode(Constants.YD_BLE_MODE_CONFIG);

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
        // A lock already in the local address file succeeds at once. Otherwise a server-bound lock
        // is matched by scanning and comparing uuids, and an unbound lock is silence-bound.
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
                    // object[0] is the bound flag from checkBindStatus.
                    boolean bind = (boolean) object[0];
                    if (bind) {
                        // The wrapper callbacks report through mMatchLockCallback, which stays set
                        // after this call ends.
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

    /**
     * True only when the local address file for the current phone has an entry for this uuid.
     */
    public boolean checkMatchStatus(String uuid) {

        HashMap<String, String> addrList = FileUtils.syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");

        return addrList.containsKey(uuid);
    }

    private void sendGetPwdListCommand(BluetoothGatt gatt, String uuid, String transkey) {

        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();

        // Status 3 with no options asks for the password list; replies come as tag 68 (ids) and
        // tag 71 (entries).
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


    private void sendDelPwdCommand(BluetoothGatt gatt, String uuid, int pwdId, String transkey) {

        // Deletes one password by id; the lock answers as case 139 with tag 88.
        mData = BleStack.constructPwdDeleteService(pwdId, uuid, transkey);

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


        // Same frame as the doSendReq branch for key list sync, built from the stored list.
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

        // Server request only; pwdType and startTime are not passed on.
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

        // Returns just the bound flag for a bound lock, or the flag, auth token and server time
        // for an unbound one.
        mHttpMethod.checkAndGetToken(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                boolean bind = (boolean) object[0];
                MyLogger.ddLog(TAG).e("检查token成功，"
                        + " bind is：" + bind);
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
        // Code 0 passes the BleKeyInfo to the caller; other codes give no callback.
        mHttpMethod.getBleKey(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                int errcode = (int) object[0];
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

        MyLogger.ddLog(TAG).e("pwd info: pwd status is: " + pwd.getPermission().getStatus() + " start is:" + pwd.getPermission().getBegin() + " end:" + pwd.getPermission().getEnd());

        mData = BleStack.constructOwnerPwdAddService(pwd, uuid, transkey);

        // Looks up the service on mCurGatt but writes through the gatt argument.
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

        // Clears the parser's static buffer, then drops any link and scans for the stored address.
        // Once connected, doSendReq sends the enter-OTA frame, the lock answers with case 145, and
        // a scan finds the OTA address.
        BleStack.mBuffer = null;

        mContext = context;
        mCurUuid = uuid;
        mOTaFilePath = path;

        // store call back
        mOtaCallback = actionListener;

        // record the updating action mode
        setActionMode(Constants.YD_BLE_MODE_OPEN_OTA);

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
                // Both branches scan for the stored address; they differ only in whether a
                // disconnect is sent before the close.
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
            actionListener.onError(Constants.YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND, "未找到设备");
        }
    }


    /**
     * call this func after connect lock by ble success,
     * asks the lock to enter ota mode
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendOtaMode() {

        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        // Status 24 with no options asks the lock to enter OTA mode.
        mData = BleStack.constructSetDeviceStatus(mCurUuid, mCurTranskey,
                24, map);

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

        // Ends the scan for the normal address and starts a new scan task. onLeScan then picks the
        // device advertising the OTA data.
        MyLogger.ddLog(TAG).e("已经进入OTA模式后，" + "开始查找OTA地址");

        setActionMode(Constants.YD_BLE_MODE_GET_OTA_ADDRESS);

        // 之前获取的ota地址无效，需要通过扫描获取新的ota地址
        needDirectConnectAddress = null;

        startScanTask();
    }

    private void updateOtaFile(BluetoothDevice device) {
        MyLogger.ddLog(TAG).e("已经进入OTA模式，" + "开始传输");

        // Starts the transfer at once if a link is still open; otherwise connects, and doSendReq
        // calls startTransData once notifications are on.
        setActionMode(Constants.YD_BLE_MODE_OTA_TRANSFER_DATA);

        try {
            // 2. connect gatt
            if ((mCurGatt != null) && mIsConnect) {
                MyLogger.ddLog(TAG).e("entry into updateOtaFile, device is:" + device.toString() + "mCurGatt has connected");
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

    public void startTransData(BluetoothDevice device) throws Exception {

        // The progress listener is registered before anything else, even when the path turns out
        // empty.
        MyLogger.ddLog(TAG).e("isDfuServiceRunning():" + isDfuServiceRunning());
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
        if (isDfuServiceRunning()) {
        }

        MyLogger.ddLog(TAG).e("设备地址：" + device.getAddress()
                + "  名称是：" + device.getName());

        MyLogger.ddLog(TAG).e("mOtaFileName:" + mOTaFilePath);
        // An empty path returns without starting the transfer.
        if (TextUtils.isEmpty(mOTaFilePath)) {
            return;
        }

        final File otafile = new File(mOTaFilePath);
        // The transfer targets this device's address and name, turns off the library's
        // notification, and does not keep the bond.
        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress()).setDeviceName(
                device.getName()).setDisableNotification(true).setKeepBond(false);

        // the ota file is a zip package
        starter.setZip(Uri.fromFile(otafile), otafile.getAbsolutePath());

        // Starts the DFU library's service; progress and results reach mDfuProgressListener.
        starter.start(mContext, DfuService.class);
        MyLogger.ddLog(TAG).e("启动DfuService");
    }

    /**
     * 检查DfuService是否正在运行
     */
    private boolean isDfuServiceRunning() {
        // Scans the running services for the DFU service class.
        final ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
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
        // Reconnects directly to the stored address in firmware-info mode, so doSendReq sends the
        // version request. Exceptions are only logged.
        MyLogger.ddLog(TAG).e("开始取设备固件信息");
        setActionMode(Constants.YD_BLE_MODE_GET_FIRMWARE_INFO);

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

    private void sendSyncVersion() {
        MyLogger.ddLog(TAG).e("发送 OTA完后向锁请求版本号 命令");
        HashMap<Integer, byte[]> attr = new HashMap<>();
        // Status 6 with no options asks for versions; the reply arrives as tag 47 in case 134.
        mData = BleStack.constructSetDeviceStatus(mCurUuid, mCurTranskey, 6, attr);

        mUartService = mCurGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (mUartService == null) {
            MyLogger.ddLog(TAG).e("get mUartService null");
        } else {
            mUartROCharatoristic = mUartService.getCharacteristic(
                    UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            if (mUartROCharatoristic == null) {
                MyLogger.ddLog(TAG).e("get mUartROCharatoristic null");
            } else {
                mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;

                sendData(mCurGatt);
            }
        }
    }

    private void uploadFirmwareInfo(String appVersion, String zigVersion,
                                    String hardwareVersion, String protocalVersion) {
        MyLogger.ddLog(TAG).e("开始向服务器上传固件版本信息");

        // Upload results are only logged.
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

    /**
     * Sends the history start time now when a transkey is known, or after fetching one.
     */
    private void sendUpdateHistoryCmd() {

        // 获取本地当前最新历史记录 LatestTime
        long localLastTime;

        if (mHistoryLatestTime == 0) {
            localLastTime = DingUtils.date2TimeStamp("20010101", "yyyyMMdd");
        } else {
            localLastTime = mHistoryLatestTime / 1000;
        }

        MyLogger.ddLog(TAG).e("服务器最新历史记录时间 mHistoryLatestTime is: " + mHistoryLatestTime);

        // A key is fetched from the server only when mCurTranskey is empty. If that fetch fails,
        // no history request is sent and the history callback gets the error.
        if (!TextUtils.isEmpty(mCurTranskey)) {
            // 发送 同步历史记录请求
            sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, localLastTime);
        } else {
            // 向服务器请求 TransKey
            mHttpMethod.fetchTransKey(mContext, mCurUuid,
                    new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... object) {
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
                            mHistoryCallback.onError(code, msg);
                        }

                        @Override
                        public void onWrong(String msg) {
                        }
                    });
        }
    }

    public void disconnect(){
        // Does nothing unless a link is marked connected.
        if(mCurGatt != null && mIsConnect) mCurGatt.disconnect();
    }

    public void setOpenLockTimeout(long value){
        mOpenLockTimeout = value;
    }

    /**
     * Returns 0 when connected, 1 after starting a retry, and -1 after giving up or in any other
     * mode. Attempts five to fifteen? No: the fifth failed check gives up, so four reconnects
     * follow the first attempt, each checked 8 s later.
     */
    private int checkConnectStatus() {
        int ret = -1;

        if ((mActionMode == Constants.YD_BLE_MODE_UNLOCK)
                || (mActionMode == Constants.YD_BLE_MODE_CONNECT_LOCK)
                || (mActionMode == Constants.YD_BLE_MODE_LONG_LINK)
                ) {

            if ((mCurGatt != null) && mIsConnect) {
                MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次， 已连接上");
                // The retry count is kept for the connection log before the counter is reset.
                mConnectTimes2 = mConnectTimes;
                mConnectTimes = 0;
                mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                ret = 0;
            } else {
                mConnectTimes++;
                mConnectTimes2 = mConnectTimes;
                if (mConnectTimes < 5) {
                    if (mCurGatt != null) {
                        mCurGatt.disconnect();
                        mCurGatt.close();
                        mCurGatt = null;
                    }
                    MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次");
                    // Reconnects to mDevice, which must have been set by the operation that
                    // started the attempt.
                    mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                    mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
                    ret = 1;
                } else {
                    MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次, 停止重连");
                    mConnectTimes2 = mConnectTimes;
                    mConnectTimes = 0;
                    mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    // Only unlock and connect-lock modes get a failure callback here, and only
                    // unlock mode uploads a type-3 log.
                    if (mActionMode == Constants.YD_BLE_MODE_UNLOCK) {
                        stopConnect();
                        mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    } else if (mActionMode == Constants.YD_BLE_MODE_CONNECT_LOCK) {
                        stopConnect();
                        mConnectCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    if (mActionMode == Constants.YD_BLE_MODE_UNLOCK) {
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
        // Connects to a configured lock by scanning for its stored address. An open link to the
        // same uuid succeeds at once; a link to another lock is dropped and the scan starts 300 ms
        // later. An unconfigured lock starts a scan for the strongest device.
        mContext = context;
        mConnectCallback = cb;

        // 与门锁建立连接
        setActionMode(Constants.YD_BLE_MODE_CONNECT_LOCK);
        // 这里只判断锁的配置信息
        boolean is_lock_config = checkMatchStatus(uuid);
        if (is_lock_config) {
            MyLogger.ddLog(TAG).e("门锁配置过，开始连接...");

            String address = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);
            try {
                mDevice = mBleAdapter.getRemoteDevice(address);

                if (mIsConnect) {
                    MyLogger.ddLog(TAG).e("门锁已经连接上状态");

                    // mCurUuid changes only in the reconnect branch below.
                    if (!TextUtils.isEmpty(mCurUuid) && mCurUuid.equals(uuid)) {
                        mConnectCallback.onSuccess();
                    } else {
                        MyLogger.ddLog(TAG).e("门锁已经连接上状态，不是目标门锁，断开重连。。。");
                        stopConnect();

                        mCurUuid = uuid;

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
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

            needDirectConnectAddress = null;
            startScanTask();
        }
    }


    private void sendLongLinkCommand() {
        MyLogger.ddLog(TAG).e("请求长连接");
        HashMap<Integer, byte[]> attr = new HashMap<>();
        // Status 2 with no options requests the long link; the lock's ACK reports the result.
        mData = BleStack.constructSetDeviceStatus(mCurUuid, mCurTranskey,
                2, attr);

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
        // Sends the long-link request at once on an open link to the same lock. Otherwise it
        // connects and doSendReq sends the request; an unconfigured lock starts a scan for the
        // strongest device.
        mContext = context;
        mLongLinkCallback = cb;

        // 与门锁建立连接
        setActionMode(Constants.YD_BLE_MODE_LONG_LINK);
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

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Connects 300 ms after the disconnect, but the connect-status
                                // check is armed at once.
                                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                            }
                        }, 300);

                        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
                    }
                } else {
                    // An old link object is closed before it is replaced by the new connection.
                    if (mCurGatt != null) {
                        mCurGatt.close();
                    }
                    mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                    mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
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
     * Compares each scanned address with needDirectConnectAddress; a null target matches nothing.
     */
    public boolean isScanResultListContainNeedBleAdress() {
        for (ScanDeviceInfo deviceInfo : mScanDeviceList) {
            if (deviceInfo.getBleDevice().getAddress().equals(needDirectConnectAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new instance is created for each connect attempt, so count numbers the state events of one
     * attempt. GATT callbacks arrive on a Bluetooth binder thread, not on mHandler's thread.
     */
    private class MyBluetoothGattCallback extends BluetoothGattCallback {

        private int count = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            MyLogger.ddLog(TAG).e("onConnectionStateChanged status: " + status + " newState: " + newState + " addr:" + gatt.getDevice().getAddress()+(count++)+" mActionMode:"+mActionMode);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBleConnectState = BLE_CONNECT_STATE_CONNECTED;

                // A connect event with a bad status runs the reconnect logic. If it gives up, or
                // the mode has no retries, the current mode's callback gets the failure and both
                // link objects are closed.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (checkConnectStatus() == -1) {

                        if(mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY){
                            if (mBindMethodCallback != null) {
                                mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                            }
                        }else if (mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_UPLOAD) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设备断开，开始读取服务器上的历史数据");
                                if (mIsGetPasswordFromServer) {
                                    mIsGetPasswordFromServer = false;

                                    MyLogger.ddLog(TAG).e("connect lock failed, and get pwd list from serverr");
                                    getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
                                }
                            }
                        } else if(mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_DELETE) {
                            if(mOperatePwdCallback != null) {
                                mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设备断开，请将手机尽量靠近设备");
                            }
                        } else if(mActionMode == Constants.YD_BLE_MODE_SYNC_HISTORY) {
                            if(mHistoryCallback != null) {
                            }
                        }  else if (mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {
                            if (mBindMethodCallback != null) {
                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                            }
                        }else if (mActionMode == Constants.YD_BLE_MODE_OPEN_OTA) {
                            if (mOtaCallback != null) {
                                mOtaCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                            }
                        }else if (mActionMode == Constants.YD_BLE_MODE_UNLOCK) {
                            if (mGeneralCallback != null) {
                                mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                            }
                        }else if(mActionMode == Constants.YD_BLE_MODE_CONNECT_LOCK){
                            if (mConnectCallback != null) {
                                MyLogger.ddLog(TAG).e("连接设备失败");
                                mConnectCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                            }
                        } else {
                            if (mGeneralCallback != null) {
                                mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                            }
                        }

                        MyLogger.ddLog(TAG).e("connection is wrong, status is: " + status);

                        gatt.disconnect();

                        if (mCurGatt != null) {
                            mCurGatt.disconnect();
                            mCurGatt.close();
                            mCurGatt = null;
                        }

                        // Marks the link down before returning without discovering services.
                        mIsConnect = false;

                        return;
                    }
                } else {
                    // Stores the link that actually connected, which may differ from the object
                    // stored when the connect started.
                    mCurGatt = gatt;
                    mIsConnect = true;
                    // The password callback is told about any successful connect, whatever the
                    // mode.
                    if (mOperatePwdCallback != null) {
                        mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
                    }

                    if (mActionMode == Constants.YD_BLE_MODE_SYNC_HISTORY) {
                        if (mHistoryCallback != null) {
                            mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
                        }
                    }

                    // Clears the pending timeouts so a successful link is not treated as failed.
                    if (mActionMode == Constants.YD_BLE_MODE_UNLOCK || mActionMode == Constants.YD_BLE_MODE_LONG_LINK) {
                        mHandler.removeMessages(MSG_OPEN_LOCK_TIMEOUT);
                        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                    if (mActionMode == Constants.YD_BLE_MODE_CONNECT_LOCK) {
                        if (mConnectCallback != null) {
                            MyLogger.ddLog(TAG).e("连接成功！！！");
                            mConnectCallback.onSuccess();
                        }
                        mHandler.removeMessages(MSG_OPEN_LOCK_TIMEOUT);
                    }

                }

                try {
                    // Waits 300 ms on the callback thread before discovering services; every mode
                    // takes the same discoverServices call.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                switch (mActionMode) {
                    case Constants.YD_BLE_MODE_UNLOCK:
                        gatt.discoverServices();
                        break;
                    case Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY:
                        gatt.discoverServices();
                        break;
                    default:
                        gatt.discoverServices();
                        break;
                }
                
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Tells the current mode's callback, then closes this link and clears the shared
                // fields.
                mBleConnectState = BLE_CONNECT_STATE_DISCONNECTED;
                MyLogger.ddLog(TAG).e("BluetoothProfile.STATE_DISCONNECTED " + gatt);

                // 设备断开时走到此处
                if (mActionMode == Constants.YD_BLE_MODE_BIND_WITHOUT_GATEWAY) {
                    if (mBindMethodCallback != null) {
                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT, "连接已断开");
                    }
                }else if(mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_UPLOAD){
                    if (mOperatePwdCallback != null) {
                        mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
                        if (mIsGetPasswordFromServer) {
                            mIsGetPasswordFromServer = false;

                            MyLogger.ddLog(TAG).e("connect lock failed, and get pwd list from server");
                            getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
                        }
                    }
                } else if(mActionMode == Constants.YD_BLE_MODE_MANAGER_PWD_DELETE) {
                    if(mOperatePwdCallback != null) {
                        mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
                    }
                } else if(mActionMode == Constants.YD_BLE_MODE_SYNC_HISTORY) {
                    if(mHistoryCallback != null) {
                        mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败，请重试");

                        MyLogger.ddLog(TAG).e("connect lock failed, and get pwd list from server");
                    }
                }  else if (mActionMode == Constants.YD_BLE_MODE_SILENCE_BIND) {
                    if (mBindMethodCallback != null) {
                        mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT, "连接已断开");
                    }
                }else if(mActionMode == Constants.YD_BLE_MODE_UNLOCK) {
                    // mIsConnect is still the state from before this event, so the error is
                    // reported only if the link never came up.
                    if (mGeneralCallback != null && !mIsConnect) {
                        mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT, "连接已断开");
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The success flag is read when the posted runnable runs, so a
                            // disconnect after a successful unlock uploads no failure log.
                            if(!mOpenLockIsSuccess) {
                                MyLogger.ddLog(TAG).i("connectionLog - 连接已断开  -  actionMode = 1");
                                mHttpMethod.connectionLog(mContext, mCurUuid, 3, mConnectTimes2, 0, "连接门锁失败", new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... object) {
                                        mConnectTimes = 0;
                                        mConnectTimes2 = 0;
                                        Log.i("connectionLog" ,"连接已断开 -- onSuccess -  actionMode = 1");
                                    }
                                    @Override
                                    public void onError(int errorCode, String error) {
                                        Log.i("connectionLog" ,"连接已断开 -- onError " + errorCode + " " + error +   " -  actionMode = 1");
                                    }
                                    @Override
                                    public void onWrong(String error) {
                                        Log.i("connectionLog" ,"连接已断开 -- onWrong -  actionMode = 1");
                                    }
                                });
                            }
                        }
                    });
                    
                }else if (mActionMode == Constants.YD_BLE_MODE_CONNECT_LOCK) {
                    if (mConnectCallback != null) {
                        mConnectCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT, "连接已断开");
                    }
                }

                // Closing releases this link; mCurGatt is cleared whichever object it holds.
                gatt.close();
                if (mCurGatt != null) {
                    mCurGatt = null;
                }

                mIsConnect = false;

            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            MyLogger.ddLog(TAG).e("onReadRemoteRssi rssi=" + rssi + " status=" + status);

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            MyLogger.ddLog(TAG).e("onServiceDiscovered status: " + status);

            // On success, waits 100 ms, then turns on notifications on the UART receive
            // characteristic.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BluetoothGattService uartService = gatt
                        .getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));

                // A missing UART service ends the link; the disconnect then reports to the
                // caller of the current mode.
                if (uartService == null) {
                    // Lists the services found when the UART service is missing, then disconnects.
                    for (int i = 0; i < gatt.getServices().size(); i++) {
                        Log.d(TAG, "service:"
                                + gatt.getServices().get(i).getUuid());
                    }

                    MyLogger.ddLog(TAG).e("not get dingding service");
                    gatt.disconnect();

                } else {

                    // uart_ro_ch表示读蓝牙模块的某个特征
                    BluetoothGattCharacteristic uart_ro_ch = uartService
                            .getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));

                    // A true result means the descriptor write was queued; onDescriptorWrite
                    // continues with doSendReq.
                    if (!setCharacteristicNotification(gatt, uart_ro_ch, true)) {
                        MyLogger.ddLog(TAG).e("setCharacteristicNotification error");
                    }

                }

            }else if(status != BluetoothGatt.GATT_SUCCESS){
                // Only the bind callback hears about a failed discovery; the disconnect reports to
                // the others.
                if (mBindMethodCallback != null) {
                    mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                }
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            MyLogger.ddLog(TAG).e("onDescriptorWrite descriptor:"
                    + descriptor.getUuid().toString()
                    + " in charatoristic:"
                    + descriptor.getCharacteristic().getUuid()
                    .toString());

            String uuidStr = descriptor.getCharacteristic().getUuid()
                    .toString();

            // Only the receive characteristic's descriptor write starts the request; a failure
            // disconnects and tells the bind and general callbacks.
            if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(uuidStr)) {

                MyLogger.ddLog(TAG).e("write uart rx charactor notify status:" + status);

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    doSendReq();

                } else {
                    gatt.disconnect();
                    if (mBindMethodCallback != null) {
                        mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    if(mGeneralCallback != null) {
                        mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                }

            } else {
                MyLogger.ddLog(TAG).e("should not write to this charactoristic: "
                        + uuidStr);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            String uuidStr = ch.getUuid().toString();

            // Each confirmed write of a frame chunk sends the next one, until sendData finds mData
            // empty.
            if ("6e400002-b5a3-f393-e0a9-e50e24dcca9e".equals(uuidStr)) {

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendData(gatt);

                    MyLogger.ddLog(TAG).e("onCharacteristicWrite write data");
                } else {
                    MyLogger.ddLog(TAG).e("onCharacteristicWrite write failed");
                }

            } else {
                MyLogger.ddLog(TAG).e(" onCharacteristicWrite not support charactoristic: "
                        + uuidStr);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            // The value is stored in the shared field before it is checked, and only notifications
            // from the receive characteristic are parsed.
            mReceivedData = ch.getValue();
            MyLogger.ddLog(TAG).d("onCharacteristicChanged: " + DingTextUtils.convertToHexString(mReceivedData));

            String uuidStr = ch.getUuid().toString();

            if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(uuidStr)) {

                receiveData(mReceivedData);

            } else {
                MyLogger.ddLog(TAG).e(" onCharacteristicChanged not support charactoristic: "
                        + uuidStr);
            }
        }
    }
}
