package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.CommandDataInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * This is a singleton. It passes itself to startLeScan as the scan callback and drives scanning
 * and connecting through mHandler messages.
 */
@TargetApi(18)
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    /********************************************* 静态成员attr ***********************************************/
    private static DeviceInfoManager mDeviceInfoManger = null;         // 本地设备信息管理类

    /**
     * The period and expiry together bound the number of scan windows: 30000 / 3000 gives about
     * ten.
     */
    private static int TASK_SCAN_BLE_PEROID = 3000;            // 扫描ble设备的时间间隔
    // 扫描任务的总时长，超时后结束扫描
    private static int TASK_SCAN_BLE_EXPIRED_WITHOUT_GATEWAY = 30000;

    // 判断此时ble状态是否在正常连接的阶段
    private static int CONNECT_STATUS_CHECK_PEROID = 8000;

    private static final int BLE_LOWEST_ADDDEVICE_RSSI = -95;   // 定义安装锁时扫描设备的rssi要求

    private static final int BLE_CONNECT_STATE_IDLE = 0;        // ble idle
    private static final int BLE_CONNECT_STATE_CONNECTED = 1;   // ble connected
    private static final int BLE_CONNECT_STATE_DISCONNECTED = 2;// ble disconnected

    // 扫描类型
    public static final int BLE_GAP_AD_TYPE_CONFIG = 0xff;      // 配置模式
    public static final String CONFIG_MODEL = "d9d90a";    //配置模式
    public static final String NORMAL_MODEL = "000000";    //正常模式
    public static final String OTA_MODEL = "15300a";    //OTA模式
    // 读数据的最大包数
    public static int MAX_PACKET_ITEM_NUM = 40;
    // 扫描状态 scanType变量begin
    private static final int MSG_SCAN_BLE_DEVICE = 100;         // 开始扫描
    private static final int MSG_STOP_SCAN_BLE_DEVICE = 101;    // 扫描周期结束/超时
    private static final int MSG_SCAN_BLE_TIMEOUT = 102;        // 单次扫描结束，检查扫描结果
    private static final int MSG_GET_BLE_KEY_FROM_SERVER = 103; // 从服务器重新获取connection信息并更新本地
    private static final int MSG_OPEN_LOCK_TIMEOUT = 104;       // 开锁连接超时
    private static final int MSG_CONNECT_TIMEOUT = 105;         //连接状态超时判断
    private static final int OPEN_TYPE_MANUAL = 1;      // 手动开锁,本地开锁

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

    private static int mSeqIdAddPwd = -1;                       // 搜索添加密码时需要使用到的索引
    private static int mSeqIdDeletePwd = -1;                    // 收到删除密码的索引
    private static int mSeqIdAddBlekey = -1;                    // 收到添加授权钥匙的自增索引
    private static int mPwdId = 0;                              // 收到添加密码或删除密码后的索引ID
    private static int mHistoryNum = -1;                        // 记录当前手机历史记录数目

    private static YDBleManager instance = null;                 // 单例对象
    private static HttpMethod mHttpMethod = new HttpMethod();


    /********************************************* 静态成员attr END *******************************************/

    /********************************************* 成员attr ***************************************************/
    private String TAG = "YDBleManager";                            // 日志打印tag
    private String mAccessToken;                                    // 请求server需要的token标示
    public String mEncryptKey;                                         // 被加密传输的encryptKey
    private String mPhoneNum;                                       // 授权钥匙的手机号码
    private String mBleKeyName;                                     // 授权钥匙别名
    private LockerInfo mBindLockerInfo;
    private BleKeyInfo mBleKey;                                     // 连接ble需要的钥匙信息
    private String mCurtransSecretKey;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBleAdapter = null;                    // 本地蓝牙适配器
    private BluetoothGatt mCurGatt = null;                          // 当前连接的设备句柄
    private BluetoothGattService mUartService;                      // uart服务句柄
    private Context mContext = null;                                // 本地上下文句柄
    private byte[] mData;                                           // 待发送数据
    private byte[] mReceivedData;                                   // 接收到的待组包数据
    private int mOffset;                                            // 待接收数据偏移

    private YDBleCallback.BindLockCallback mBindMethodCallback = null;     // 绑定通知回调
    private YDBleCallback.GeneralCallback mGeneralCallback = null;              // 普通回调
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;         // 在线密码管理操作结果回调
    private YDBleCallback.HistoryCallback mHistoryCallback = null;            // 历史记录通知
    private YDBleCallback.matchLockCallback mMatchLockCallback = null;            // 配置联网通知
    private YDBleCallback.GeneralCallback mBatteryCallback = null;             // 电量回调
    private YDBleCallback.OtaCallback mOtaCallback = null;                    // OTA升级回调

    private YDBleCallback.GeneralCallback mConnectCallback = null;     // 连接适配器结果回调
    private YDBleCallback.GeneralCallback mLongLinkCallback = null;

    private int mBleConnectState = BLE_CONNECT_STATE_IDLE;          // 标示当前ble状态
    private Timer mTimer = null;                                    // ble扫描定时器
    private TimerTask mTimerTask = null;                            // ble扫描任务
    private int mActionMode = 0;                                    // 此时主调调用模式
    private BluetoothDevice mDevice = null;
    private int mConnectTimes = 0;
    private int mConnectTimes2 = 0;

    private boolean mOpenLockIsSuccess = false;

    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<ScanDeviceInfo>();//存储扫描的门锁
    private List<CommandDataInfo> mPwdCmdList = new ArrayList<CommandDataInfo>();//删除密码的列表
    private List<Integer> mPwdIdList = new ArrayList<Integer>();//密码的ID
    private String mCurUuid = ""; // 当前操作的uuid
    private String mCurTranskey = ""; // 当前操作的用于解析密钥传输的key
    private int mBleKeyUsed = 0;
    private String needDirectConnectAddress;
    private String mBleAddress = "";//记录上次连接上的门锁的蓝牙地址
    private ArrayList<Integer> mBleKeyIdList = new ArrayList<Integer>();
    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<OpenDoorHistoryInfo>();  // ble开锁历史记录

    // 获取门锁机械锁密码：LockPassword
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<LockPasswordInfo>();
    private LockPasswordInfo mPwd = null;
    private long mHistoryLatestTime = 0;

    private boolean mForceDelPwd = false;
    private String mOTaFilePath = "";
    private YDPermission mPermission = null;
    private long mRspStamp = 0;
    private BluetoothGattCharacteristic mUartROCharatoristic = null;
    private boolean mIsGetPasswordFromServer = false;
    private long mHistoryEndTime = 0;
    private int mHistoryOffset = 0;
    private int mHistoryLimit = 0;
    private boolean mIsConnect = false;
    private long mOpenLockTimeout = 30000;
    /********************************************* 成员attr END ***********************************************/
    private Handler mHandler = new Handler() {  // handle timer state machine,will help main thread to do net request.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every timer and timeout in this class funnels through here. Handler() binds to the
            // looper of the thread that first called getInstance, so scan, stop and timeout steps
            // are never run at the same time.
            switch (msg.what) {
                case MSG_SCAN_BLE_DEVICE:
                    startScan();
                    break;
                // This fires only when the 30 s scan deadline passes with no device chosen. It
                // reports to whichever of the two callbacks is set, so both can receive the error.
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
                    if (mActionMode == 1 || mActionMode == 17) {
                        // The post runs after this message has been handled, so mOpenLockIsSuccess
                        // is read then. The connection counters are reset only when the log upload
                        // succeeds.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mOpenLockIsSuccess) {
                                    MyLogger.ddLog(TAG).i("connectionLog - 未找到设备  -  actionMode = 1");
                                    mHttpMethod.connectionLog(mContext, mCurUuid, 3, mConnectTimes2, 0,
                                            "未找到设备", new HttpInterface.GeneralCallback() {
                                                @Override
                                                public void onSuccess(Object... values) {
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
                case MSG_SCAN_BLE_TIMEOUT:
                    stopScan();
                    checkScanResult();
                    break;
                case MSG_GET_BLE_KEY_FROM_SERVER:
                    checkAndResetBleKey(mContext, mCurUuid);
                    break;
                case MSG_OPEN_LOCK_TIMEOUT:
                    // This only acts in manual-open mode when no connection was made. In that case
                    // mGeneralCallback must already be set, because it is called without a null
                    // check.
                    if (!mIsConnect && mActionMode == 1) {
                        stopConnect();
                        mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    // Any other queued open-lock timeouts are dropped, so one firing ends every
                    // pending timeout.
                    mHandler.removeMessages(MSG_OPEN_LOCK_TIMEOUT);
                    break;
                case MSG_CONNECT_TIMEOUT:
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

        @Override
        public void onDfuCompleted(String deviceAddress) {
            MyLogger.ddLog(TAG).e("升级成功啦");
            // mOtaCallback must be set before any DFU runs. It is called here and in
            // onProgressChanged and onError without a null check.
            mOtaCallback.onSuccess("升级成功啦");
            // The progress listener is unregistered 500 ms after completion, and the firmware info
            // is read at that point.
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
            mOtaCallback.onProgress(percent);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            MyLogger.ddLog(TAG).e("升级失败了");
            // On a DFU error the GATT connection is disconnected, closed and dropped, so the next
            // connect starts from a null handle.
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
     * The instance is created lazily. The class lock is taken only while instance is still null.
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
        MyLogger.ddLog(TAG).enableLog(true);
        // An empty uuid fails before any request is sent or any field changes.
        if (TextUtils.isEmpty(uuid)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        MyLogger.ddLog(TAG).e("initailize Token is set: " + !TextUtils.isEmpty(getAccessToken()));
        MyLogger.ddLog(TAG).e("initialize uuid is: " + uuid);
        MyLogger.ddLog(TAG).e("initialize phone is: " + getPhoneNum());
        MyLogger.ddLog(TAG).e("initialize mCurTranskey is set: " + !TextUtils.isEmpty(mCurTranskey));
        mCurUuid = uuid;

        final String timeStamp = "" + System.currentTimeMillis();
        // Two requests run in a chain: the encrypt key first, then the trans key. initialize
        // returns without waiting for either. A failure is only logged, and mCurTranskey keeps its
        // earlier value.
        mHttpMethod.getEncryptKey(mContext, timeStamp, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... values) {
                mEncryptKey = (String) values[0];
                MyLogger.ddLog(TAG).e("获取encryptkey成功");
                MyLogger.ddLog(TAG).e("重新读取transkey时的token：" + (TextUtils.isEmpty(getAccessToken()) ? "empty" : "set"));
                mHttpMethod.fetchTransKey(context, uuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... values) {
                        int retcode = (Integer) values[0];
                        // The trans key is stored only when retcode is 0. Any other code leaves it
                        // unchanged.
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
            // This blocks the calling thread for 500 ms whether or not the requests above have
            // finished.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mContext = context;
        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // device not support bluetooth le,return this error code.
            MyLogger.ddLog(TAG).e("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }

        // The manager and adapter are fetched once and then cached. Later calls skip the lookup,
        // and only return early on the first failure.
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


        // enable() does not wait for the adapter to come on. After the 3000 ms block, 0 is
        // returned even if the adapter is still turning on. Scans before then are skipped by the
        // STATE_ON check in startScan.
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
        mContext = context;
        mCurUuid = uuid;
        mBindMethodCallback = actionListener;
        needDirectConnectAddress = null;
        // Mode 7 is bind. Clearing needDirectConnectAddress makes checkScanResult connect to the
        // nearest device instead of a fixed address.
        setActionMode(7);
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
        mContext = context;
        mCurUuid = uuid;
        mBindMethodCallback = actionListener;
        needDirectConnectAddress = null;
        // Mode 12 is silent bind, which takes the same nearest-device path as bindLock2User.
        setActionMode(12);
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
        mContext = context;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mBleKeyName = keyName;
        mPermission = permission;

        Gson gson = new Gson();
        // Gson turns a null permission into the JSON text "null", which is then sent as is.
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
        MyLogger.ddLog(TAG).i("startScanTask");
        mScanDeviceList.clear();
        // A cancelled Timer cannot take new tasks. stopScanTask therefore sets mTimer to null, and
        // a fresh Timer is made here on the next scan task.
        if (mTimer == null) {
            mTimer = new Timer();
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_SCAN_BLE_DEVICE);
                }
            }
        };

        // The first tick runs at once, then one every 3000 ms. Each tick only posts
        // MSG_SCAN_BLE_DEVICE, so startScan always runs on the handler thread and never on the
        // Timer thread. Each scan window is closed 1000 ms later, which gives windows at 0, 3000,
        // 6000 and so on, about ten before the 30000 ms deadline.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, TASK_SCAN_BLE_PEROID);//按周扫描


        Message msg = new Message();
        msg.what = MSG_STOP_SCAN_BLE_DEVICE;
        // This is the overall deadline for the scan task. stopScanTask removes it as soon as a
        // device is picked, so it only fires when nothing was chosen within 30000 ms.
        mHandler.sendMessageDelayed(msg, TASK_SCAN_BLE_EXPIRED_WITHOUT_GATEWAY);
    }


    /**
     * 在周期任务中开启扫描
     */
    private void startScan() { // start ble scan
        MyLogger.ddLog(TAG).i("startScan");
        // This expects initialize to have set mBleAdapter. If the adapter is not yet STATE_ON, the
        // scan is skipped for this tick.
        if (mBleAdapter.getState() == BluetoothAdapter.STATE_ON) {
            mBleAdapter.startLeScan(this);
        }
        Message msg = new Message();
        msg.what = MSG_SCAN_BLE_TIMEOUT;
        // The window-end check is queued even when the adapter is not on, so checkScanResult still
        // runs and simply finds nothing new.
        mHandler.sendMessageDelayed(msg, 1000);
    }


    /**
     * 由扫描逻辑处理函数结束扫描，如果你想终止此动作直接调用`stopConnect`进行处理
     */
    private void stopScan() {
        MyLogger.ddLog(TAG).i("stopScan");
        // Stopping a scan is allowed with a missing or disabled adapter. It only logs in that
        // case.
        if ((mBleAdapter == null) || (!mBleAdapter.isEnabled())) {
            MyLogger.ddLog(TAG).e("BluetoothAdapter is disable.");
        } else {
            // Classic discovery is cancelled first, then the LE scan is stopped.
            if (mBleAdapter.isDiscovering()) { // in discovering,so stop is at first
                mBleAdapter.cancelDiscovery();
            }

            mBleAdapter.stopLeScan(this);
            MyLogger.ddLog(TAG).e("BleTouchService stop ble scan");
        }
    }

    private void stopScanTask() { // stop schedule ble scan task
        MyLogger.ddLog(TAG).i("stopScanTask");
        if (mTimer != null) {
            // cancel stops future ticks, and purge drops the cancelled task from the queue.
            mTimer.cancel(); // 杀掉上次的timer，防止任务积压
            mTimer.purge();
            mTimer = null;
        }

        mHandler.removeMessages(MSG_SCAN_BLE_DEVICE);

        mHandler.removeMessages(MSG_STOP_SCAN_BLE_DEVICE);
    }

    private void checkScanResult() { // ble连接本地门锁的扫描结果处理

        // In direct-address mode, only that exact address is connected to. If it is not in this
        // window's results, scanning goes on until the next tick or the deadline. Otherwise the
        // strongest device in the list is used.
        if (needDirectConnectAddress != null && !needDirectConnectAddress.isEmpty()) {
            if (isScanResultListContainNeedBleAdress()) {
                stopScanTask();
                final BluetoothDevice device = mBleAdapter.getRemoteDevice(needDirectConnectAddress);
                // Any earlier GATT handle is closed before a new one is opened, so no old
                // connection stays registered.
                if (mCurGatt != null) {
                    mCurGatt.close();
                    mCurGatt = null;
                }
                mCurGatt = connectGatt(device);
                MyLogger.ddLog(TAG).i("连接需bond设备");
                needDirectConnectAddress = null;
            }
        } else {
            BluetoothDevice device = getNearestDevice();//选出在列表中信号最强的门锁
            if (device != null) {
                stopScanTask();
                final BluetoothDevice finalDevice = device;
                // The connection starts 50 ms after the scan task stops and runs on the handler.
                // mCurGatt is overwritten with the result, which is null if Bluetooth was turned
                // off in between.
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


    public BluetoothGatt connectGatt(BluetoothDevice device) { // 连接ble gatt服务
        BluetoothGatt ret = null;
        // make sure bt is still enable.
        if (!isBluetoothEnabled() || device == null) {
            return ret;
        }

        mDevice = device;
        // autoConnect is false, so this is a single direct attempt. The result arrives through a
        // fresh MyBluetoothGattCallback for each connection.
        mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
        // The connection is checked again after CONNECT_STATUS_CHECK_PEROID (8000 ms) by
        // checkConnectStatus on the handler thread. The check is scheduled on every call,
        // including reconnects, so several checks can be queued at once.
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PEROID);
        ret = mCurGatt;
        return ret;
    }
}
