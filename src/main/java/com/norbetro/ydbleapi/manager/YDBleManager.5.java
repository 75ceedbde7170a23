package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Message;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.SlaveUserInfo;
import com.norbetro.ydbleapi.bean.UserInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.MyLogger;
import com.norbetro.ydbleapi.util.SPUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE钥匙SDK组件
 */
@TargetApi(18)

public class YDBleManager implements BluetoothAdapter.LeScanCallback
{
	/**
	 * Static, so it is shared by every YDBleManager and reassigned by each method that calls
	 * getInstance.
	 */
	private static DeviceInfoManager mDeviceInfoManger;

	private static int CONNECT_STATUS_CHECK_PEROID = 8000;

	/**
	 * Static, so a second instance's delete call overwrites the pending password id.
	 */
	private static int mPwdId = 0;

	private String mAccessToken;

	public String mEncryptKey;

	private String mPhoneNum;

	private BluetoothGattService mUartService;

	private String TAG = "YDBleManager";

	private BluetoothAdapter mBleAdapter = null;

	private BluetoothGatt mCurGatt = null;

	private Context mContext = null;

	private YDBleCallback.GeneralCallback mGeneralCallback = null;

	private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;

	private YDBleCallback.HistoryCallback mHistoryCallback = null;

	private BluetoothDevice mDevice = null;

	private String mCurUuid = "";

	private String mCurTranskey = "";

	private ArrayList<Integer> mBleKeyIdList = new ArrayList<Integer>();

	private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<OpenDoorHistoryInfo>();

	private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<LockPasswordInfo>();

	private LockPasswordInfo mPwd = null;

	private long mHistoryLatestTime = 0L;

	private boolean mForceDelPwd = false;

	private static HttpMethod mHttpMethod = new HttpMethod();

	private BluetoothGattCharacteristic mUartROCharatoristic = null;

	private boolean mIsGetPasswordFromServer = false;

	private long mHistoryEndTime = 0L;

	private int mHistoryOffset = 0;

	private int mHistoryLimit = 0;

	private boolean mIsConnect = false;

	/**
	 * Reports the local use of the key to the server, then unlocks over the current gatt with the
	 * stored key for uuid.
	 */
	public void updateBleUsedState(String uuid)   //  通知服务器我已经本地使用了...
	{

		mHttpMethod.updateBleUsedState(mContext, uuid, new HttpInterface.GeneralCallback()
		{
			@Override
			public void onSuccess(Object... values)
			{
				int errorCode = (Integer) values[0];
				if (errorCode == 0)
				{
					// Unlock runs only after the server accepts the usage report; rssi is passed
					// as the fixed value -255, not a measured reading.
					sendUnlockCommand(mCurGatt, mDeviceInfoManger.getBleKey(uuid), -255, 1);
				} else if (errorCode == 1003)
				{
					// Server code 1003 is passed to the caller as onError 1003.
					mGeneralCallback.onError(1003, "连接服务器失败");
				}
			}

			@Override
			public void onError(int errorCode, String errorInfo)
			{
				// Any transport error reaches the caller as code 1002.
				mGeneralCallback.onError(1002, "连接服务器失败");
			}

			@Override
			public void onWrong(String message)
			{

			}
		});
	}

	private byte[] mData;

	private int mOffset;

	/**
	 * Builds the unlock frame and writes it over the lock's UART-style characteristic; gatt must
	 * already be connected.
	 */
	private void sendUnlockCommand(BluetoothGatt gatt, BleKeyInfo bleKeyInfo,
								   int rssi, int actionType)  // 发送开锁指令...
	{
		MyLogger.ddLog("111").e("unlock blekey:" + bleKeyInfo.getToken());
		// A null frame from constructUnlock means nothing is written to the lock.
		mData = BleStack.constructUnlock(bleKeyInfo, rssi, actionType);
		if (mData != null)
		{
			// The frame is written to characteristic 6e400002 inside service 6e400001; if either
			// is missing, nothing is sent and no callback fires.
			mUartService = gatt.getService(UUID.fromString(
					"6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
			if (mUartService != null)
			{
				mUartROCharatoristic = mUartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
				if (mUartROCharatoristic != null)
				{
					// With no-response writes the lock sends no write acknowledgement, so the
					// pacing of the frame is up to sendData.
					mUartROCharatoristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					// Reset before sending so a new frame does not start from the previous frame's
					// position in the shared mData/mOffset fields.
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
		// The admin phone replaces mPhoneNum, which every later getAddressByUuid lookup uses.
		mPhoneNum = adminPhone;
		mGeneralCallback = actionListener;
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

	/**
	 * Sends the key id list to the lock, reusing the open connection or opening a new one.
	 */
	public void updateBleKeyListOfLock(Context context, final String uuid,
									   ArrayList<Integer> bleKeyIdList,
									   final YDBleCallback.GeneralCallback actionListener)
	{
		mContext = context;
		mCurUuid = uuid;
		// The caller's list is kept by reference, so later changes to it are seen here.
		mBleKeyIdList = bleKeyIdList;

		mGeneralCallback = actionListener;
		// The mode is set before either branch, so it is in place whether the command goes out now
		// or after connecting.
		setActionMode(10);

		mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

		String lockAddress = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);

		try
		{
			// getRemoteDevice throws IllegalArgumentException for a malformed address; that case
			// is only logged and no callback is made.
			mDevice = mBleAdapter.getRemoteDevice(lockAddress);
			// 在此处判断是否已连接上锁
			if (mCurGatt != null && mIsConnect)            //  指不为空说明是开着的
			{
				sendUpdateBleKeyList2Lock(mCurGatt);
			} else
			{
				// autoConnect is false, so this is a direct connection attempt rather than a
				// background wait for the lock.
				mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());

				// what=105 is posted to mHandler after CONNECT_STATUS_CHECK_PEROID, 8000 ms.
				mHandler.sendEmptyMessageDelayed(105, CONNECT_STATUS_CHECK_PEROID);
			}
		} catch (IllegalArgumentException exception)
		{
			MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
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
	 * Fetches the key after a reset and hands the DeviceInfo to the stored general callback.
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
					// A non-zero error code is still reported as onSuccess, with no arguments.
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
				// A wrong response retries through mHandler with what=103 every 3000 ms.
				resetBleKeyMessage.what = 103;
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
		mContext = context;
		// The token is held in memory before the server has checked it.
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
					// The phone from the server becomes mPhoneNum for later lock address lookups.
					mPhoneNum = userInfo.getPhone();
					MyLogger.ddLog(TAG).e("用户传进来的Token存在本地");
					// The token and phone are saved only when the server returns code 0.
					SPUtil.getInstance(mContext).put("access_token", token);
					SPUtil.getInstance(mContext).put("phone_number", userInfo.getPhone());
					actionListener.onSuccess(userInfo.getUsername(), userInfo.getPhone());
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
	 * 删除access access_token
	 */
	public void delAccessToken(Context context)
	{
		mAccessToken = null;
		// Only the token is removed; the saved phone_number stays.
		SPUtil.getInstance(context).remove("access_token");

	}

	/**
	 * 断开连接
	 */
	public void stopConnect()
	{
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
		mContext = context;
		mCurUuid = uuid;
		mPwd = pwd;

		mOperatePwdCallback = actionListener;
		MyLogger.ddLog(TAG).e("writePassword2Lock mCurTranskey is: " + mCurTranskey);
		setActionMode(4);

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
				mHandler.sendEmptyMessageDelayed(105, CONNECT_STATUS_CHECK_PEROID);
			}
		} catch (IllegalArgumentException exception)
		{
			MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
		}
	}

	/**
	 * 删除锁端密码，先读取锁的密码列表
	 */
	public void delPasswordOfLock(Context context, String uuid, int passwordId, boolean force,
								  YDBleCallback.OperatePwdCallback actionListener)
	{
		mContext = context;
		mCurUuid = uuid;
		mPwdId = passwordId;
		mForceDelPwd = force;
		mOperatePwdCallback = actionListener;
		// Cleared so entries from an earlier read of the lock do not mix into this one.
		if (mLockPasswords != null)
			mLockPasswords.clear();

		setActionMode(5);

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

				mHandler.sendEmptyMessageDelayed(105, CONNECT_STATUS_CHECK_PEROID);
			}
		} catch (IllegalArgumentException exception)
		{
			MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
		}
	}

	/**
	 * 下载密码列表
	 * 下载密码列表途中，可以监听callback的回调函数，来判断是否成功
	 */
	public void updatePasswords2Server(Context context, final String uuid,
									   YDBleCallback.OperatePwdCallback actionListener)
	{
		mContext = context;
		mCurUuid = uuid;
		mOperatePwdCallback = actionListener;
		if (mLockPasswords != null)
			mLockPasswords.clear();

		setActionMode(3);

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

				mHandler.sendEmptyMessageDelayed(105, CONNECT_STATUS_CHECK_PEROID);
			}
		} catch (IllegalArgumentException exception)
		{
			MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
		}
	}

	/**
	 * 读取锁在服务器中的密码列表
	 * 读取密码列表途中，可以监听callback的回调函数，来判断是否成功
	 */
	public void getPasswordsFromServer(Context context, final String uuid, YDBleCallback.OperatePwdCallback actionListener)
	{
		mContext = context;
		mCurUuid = uuid;
		mOperatePwdCallback = actionListener;
		// The flag is set before the shared lock read starts, so that flow can tell this request
		// from a plain update.
		mIsGetPasswordFromServer = true;

		updatePasswords2Server(context, uuid, mOperatePwdCallback);

	}

	public void getPasswordsFromServerWithoutUpdate(Context context, String uuid, final YDBleCallback.OperatePwdCallback actionListener)
	{

		MyLogger.ddLog(TAG).e("开始从服务器读取密码列表");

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
		mContext = context;
		mCurUuid = uuid;
		mHistoryEndTime = endTime;
		mHistoryOffset = offset;
		mHistoryLimit = limit;

		MyLogger.ddLog(TAG).e("getOpenDoorHistoryFromServer mCurTranskey is: " + mCurTranskey);

		// Cleared so records from an earlier request do not carry into this one.
		mOpenDoorHistory.clear();
		mHistoryCallback = actionListener;
		setActionMode(6);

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

				// values[1] is read whatever the error code is.
				long latestHistoryTime = (Long) values[1];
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
						if (mCurTranskey != null)
						{

							// The server timestamp is in milliseconds and the lock command takes
							// seconds, e.g. 1500000000000 ms becomes 1500000000.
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
											// The key that decrypts the transKey is read from the
											// getInstance() object's mEncryptKey, not from this
											// object.
											String key = YDBleManager.getInstance().mEncryptKey;
											// The server sends the transKey encrypted; it is
											// AES-CBC decrypted before use, and a failed decrypt
											// is only printed, so no time command is sent.
											mCurTranskey = AesUtil.cbcDecrypt(transKey, key);
											sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, latestHistoryTime / 1000L);
										} catch (Exception e)
										{
											e.printStackTrace();
										}
										MyLogger.ddLog(TAG).e("transKey fetched");
									}
								}

								@Override
								public void onError(int errorCode, String errorInfo)
								{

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

						mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());

						// The reconnect branch reports only the connecting stage here; the rest
						// follows once the connection completes.
						mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT, "正在连接设备...");
					}
				} catch (IllegalArgumentException exception)
				{
					MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
				}
			}

			@Override
			public void onError(int errorCode, String errorInfo)
			{
				// A failed timestamp request reaches the caller through onStage with the server's
				// code.
				actionListener.onStage(errorCode, errorInfo);
			}

			@Override
			public void onWrong(String message)
			{

			}
		});

	}

	/**
	 * Reads history straight from the server without connecting to the lock.
	 */
	public void getOpenDoorHistoryFromServerWithoutUpdate(Context context, String uuid, long endTime,
			int offset, int limit, final YDBleCallback.HistoryCallback actionListener)
	{
		mContext = context;
		mCurUuid = uuid;
		mHistoryEndTime = endTime;
		mHistoryOffset = offset;
		mHistoryLimit = limit;
		mHistoryCallback = actionListener;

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
	 * Uploads history over the open connection or opens one first.
	 */
	public void uploadOpenDoorHistory2Server(Context context, String uuid,
											 final YDBleCallback.HistoryCallback actionListener)
	{
		mContext = context;
		mCurUuid = uuid;
		mHistoryCallback = actionListener;

		setActionMode(6);

		// mDeviceInfoManger is not fetched here, so an earlier call must already have set the
		// static field.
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
				mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
			}
		} catch (IllegalArgumentException exception)
		{
			MyLogger.ddLog(TAG).e("get bluetooth device failed");
		}
	}

}
