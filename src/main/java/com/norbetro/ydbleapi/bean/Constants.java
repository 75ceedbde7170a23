/*
 * Shared values for the BLE lock code: preference keys, GATT UUID strings, cache file names,
 * operation mode numbers, and numeric result and progress codes. Modes run from 0 to 18, error
 * codes occupy 5000 to 5022, and progress codes occupy 6000 to 6010.
 */
package com.norbetro.ydbleapi.bean;

public class Constants {

    /**
     * This is a compile-time constant, so its value is copied into every class that reads it, and
     * changing it means recompiling those classes.
     */
    public static final boolean DEBUG = true;

    /**
     * These are preference key strings; renaming one orphans any value already stored under the
     * old key.
     */
    public static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    public static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    public static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
    public static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";

    /**
     * These are held as strings, so a java.util.UUID must be built from them before comparing with
     * the UUIDs that GATT objects expose.
     */
    public final static String UART_UUID_STR = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UART_RX_UUID_STR = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UART_TX_UUID_STR = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    public static final String DEVICE_INFORMATION_UUID_STR = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * This is the standard descriptor that a client writes to turn on notifications or indications
     * for a characteristic.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    
    public static final String BlUETOOTH_DEVICE_DATA = "otherbluetooth.data";
    public static final String FILE_BLUE_ADDRESS_NAME = "blueAddress.data";
    public static final String FILE_BLEKEY_DATA="blekey.data";//缓存ble钥匙到本地文件
    
    
    
    
    /**
     * Mode values run consecutively from 0 to 18 with no gaps, and callers compare them as plain
     * ints, so a new mode needs an unused number.
     */
    public static final int YD_BLE_MODE_DEFAULT = 0;
    //开锁
    public static final int YD_BLE_MODE_UNLOCK = 1;
    //配置设备
    public static final int YD_BLE_MODE_CONFIG = 2;
    //密码上传
    public static final int YD_BLE_MODE_MANAGER_PWD_UPLOAD = 3;
    //密码新增
    public static final int YD_BLE_MODE_MANAGER_PWD_ADD= 4;
    //密码删除
    public static final int YD_BLE_MODE_MANAGER_PWD_DELETE =5;
    //同步历史记录
    public static final int YD_BLE_MODE_SYNC_HISTORY = 6;
    //绑定但没有网关
    public static final int YD_BLE_MODE_BIND_WITHOUT_GATEWAY=7;
    //绑定有网关
    public static final int YD_BLE_MODE_BIND_WITH_GATEWAY=8;
    //调整信号值
    public static final int YD_BLE_MODE_ADJUST_RSSI=9;
    //下发蓝牙钥匙
    public static final int YD_BLE_MODE_UPDATE_BLE_KEY_LIST_OF_LOCK=10;
    //电量查询
    public static final int YD_BLE_MODE_GET_BATTERY=11;
    //静默绑定
    public static final int YD_BLE_MODE_SILENCE_BIND = 12;
    //打开OTA
    public static final int YD_BLE_MODE_OPEN_OTA=13;
    //OTA传输数据
    public static final int YD_BLE_MODE_OTA_TRANSFER_DATA=14;
    //查询固件版本
    public static final int YD_BLE_MODE_GET_FIRMWARE_INFO= 15;
    //查询锁端的OTA地址
    public static final int YD_BLE_MODE_GET_OTA_ADDRESS=16;
    //仅仅连接上锁
    public static final int YD_BLE_MODE_CONNECT_LOCK=17;
    //长链接
    public static final int YD_BLE_MODE_LONG_LINK = 18;
    
    
    /**
     * These codes are static but not final, so they are not compile-time constants: they cannot be
     * switch case labels, and any code can reassign them at runtime.
     */
    public static  int YD_BLE_ERROR_CODE_SUCCESS = 5000;				// 成功 ble 开锁成功成功  
	public static  int YD_BLE_ERROR_CODE_COMMON_ERROR = 5001; 		// 通用错误 未知错误，也就是其它未专门处理的错误类型  
	public static  int YD_BLE_ERROR_CODE_TIME_ERROR = 5002;			  //服务器时间异常
	public static  int YD_BLE_ERROR_CODE_TIMESTAMP_ERROR = 5003;	      //服务器返回的时间戳错误
	public static  int YD_BLE_ERROR_CODE_TOKEN_ERROR = 5004;		      //token错误
	public static  int YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND = 5005;    //ble设备未找到
	public static  int YD_BLE_ERROR_CODE_TOKEN_NOT_EXIST = 5006;	      //token不存在
	/**
	 * 5007 and 5009 report successes inside the error range, so not every 5xxx value other than
	 * 5000 means failure.
	 */
	public static  int YD_BLE_ERROR_CODE_BLE_UUID_MATCH_SUCCESS = 5007;		  //蓝牙mac地址匹配成功
	public static  int YD_BLE_ERROR_CODE_BLE_UUID_MATCH_FAILED = 5008;	      //蓝牙mac地址不匹配
	public static  int YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS = 5009;	      //蓝牙开门成功
	public static  int YD_BLE_ERROR_CODE_ALREADY_CONNECTED = 5010;	      //蓝牙已连接
	public static  int YD_BLE_ERROR_CODE_DEVICE_OCCUPIED = 5011;	      //蓝牙被占用
	public static  int YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED = 5012;	  //密码存在性同步失败
	public static  int YD_BLE_ERROR_CODE_SYN_HISTORY_FAILED = 5013;	  //同步历史记录失败
	public static  int YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID = 5014;  //access token无效
	public static  int YD_BLE_ERROR_CODE_UNSUPPORTED_BLE = 5015;  //设备不支持蓝牙
	public static  int YD_BLE_ERROR_ANOTHER_LOGIN = 5016;  //异地登录
	public static  int YD_BLE_ERROR_USER_NOT_EXIST = 5017;  //用户不存在
	public static  int YD_BLE_ERROR_TIME_FAILD = 5018;		//时间验证错误
	public static  int YD_BLE_ERROR_CONFIG_FAILED = 5019;		//配置错误
	public static  int YD_BLE_ERROR_LOCK_RESETED = 5020;		//重置错误
    public static  int YD_BLE_ERROR_UNKNOW = 5021;    //未知不支持的错误

    public static  int YD_BLE_INITIALIZE_FAILED = 5022;    //初始化失败


    /**
     * After the connecting code, each stage uses an adjacent pair: even values from 6002 to 6008
     * are successes and odd values from 6001 to 6009 are failures.
     */
    public static  int YD_BLE_PROGRESS_CODE_CONNETCT = 6000;		//蓝牙连接中
	public static  int YD_BLE_PROGRESS_CODE_CONNETCT_FAILED = 6001;       //连接失败
	public static  int YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS = 6002;      //连接成功
	public static  int YD_BLE_PROGRESS_CODE_DISCONNETCT = 6003;	          //断开连接
	public static  int YD_BLE_PROGRESS_CODE_REGIST_SUCCESS = 6004;		  //注册成功
	public static  int YD_BLE_PROGRESS_CODE_REGIST_FAILED = 6005;         //注册失败
	public static  int YD_BLE_PROGRESS_CODE_CONFIG_SUCCESS = 6006;	      //配置成功
	public static  int YD_BLE_PROGRESS_CODE_CONFIG_FAILED = 6007;         //配置失败
	public static  int YD_BLE_PROGRESS_CODE_BIND_SUCCESS = 6008;	      //绑定成功
	public static  int YD_BLE_PROGRESS_CODE_BIND_FAILED = 6009;	          //绑定失败


    /**
     * Although it is named among the error codes, 6010 sits directly after the progress codes
     * rather than in the 5000 range.
     */
    public static  int YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS = 6010;
    
}
