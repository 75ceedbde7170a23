package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.UUID;

/**
 * The BLE GATT and LE scan APIs used here exist from API level 18.
 */
@TargetApi(18)
public class YDBleManager implements BluetoothAdapter.LeScanCallback  {

	/**
	 * Static, so every manager instance shares one HttpMethod.
	 */
	private static HttpMethod mHttpMethod = new HttpMethod();
	private byte[] mReceivedData;
	private String TAG = "YDBleManager";
	private BluetoothGatt mCurGatt = null;

	private Context mContext = null;

	private YDBleCallback.BindLockCallback mBindMethodCallback = null;
	private YDBleCallback.GeneralCallback mGeneralCallback = null;
	private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
	private YDBleCallback.HistoryCallback mHistoryCallback = null;
	private YDBleCallback.OtaCallback mOtaCallback = null;
	private YDBleCallback.GeneralCallback mConnectCallback = null;

	/**
	 * 0 is the initial state, 1 is connected and 2 is disconnected.
	 */
	private int mBleConnectState = 0;
	/**
	 * Selects which callback receives connection events. The modes handled here are 1, 3, 5, 6, 7,
	 * 12, 13, 17 and 18, and any other value falls to mGeneralCallback on connect failure.
	 */
	private int mActionMode = 0;
	private int mConnectTimes = 0;
	private int mConnectTimes2 = 0;
	private boolean mOpenLockIsSuccess = false;
	private String mCurUuid = "";
	private boolean mIsGetPasswordFromServer = false;
	private boolean mIsConnect = false;

	private class MyBluetoothGattCallback extends BluetoothGattCallback {

		/**
		 * Only used to number connection-state log lines.
		 */
		private int count = 0;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			MyLogger.ddLog(TAG).e("onConnectionStateChanged status: " + status + " newState: " + newState + " addr:" + gatt.getDevice().getAddress()+(count++)+" mActionMode:"+mActionMode);

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mBleConnectState = 1;

				// A connected state with a non-success status is handled here only when
				// checkConnectStatus() returns -1. Otherwise it falls through to service discovery
				// like a normal connect.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					if (checkConnectStatus() == -1) {

						if(mActionMode == 7){
							if (mBindMethodCallback != null) {
								mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
							}
						}else if (mActionMode == 3) {
							if (mOperatePwdCallback != null) {
								mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设备断开，开始读取服务器上的历史数据");
								// The flag is cleared before fetching, so the server fallback runs
								// at most once even if both the failure and disconnect paths fire.
								if (mIsGetPasswordFromServer) {
									mIsGetPasswordFromServer = false;

									MyLogger.ddLog(TAG).e("connect lock failed, and get pwd list from serverr");
									getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
								}
							}
						} else if(mActionMode == 5) {
							if(mOperatePwdCallback != null) {
								mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设备断开，请将手机尽量靠近设备");
							}
						} else if(mActionMode == 6) {
							if(mHistoryCallback != null) {
							}
						}  else if (mActionMode == 12) {
							if (mBindMethodCallback != null) {
								mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
							}
						}else if (mActionMode == 13) {
							if (mOtaCallback != null) {
								mOtaCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
							}
						}else if (mActionMode == 1) {
							if (mGeneralCallback != null) {
								mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
							}
						}else if(mActionMode == 17){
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

						// Both the reporting gatt and the stored mCurGatt are released, because
						// mCurGatt may hold an earlier connection.
						gatt.disconnect();

						if (mCurGatt != null) {
							mCurGatt.disconnect();
							mCurGatt.close();
							mCurGatt = null;
						}

						mIsConnect = false;

						return;
					}
				} else {
					// mCurGatt is set only on a successful connect. The failure paths below
					// disconnect through it.
					mCurGatt = gatt;
					mIsConnect = true;
					// Fires on every successful connect, whatever the action mode.
					if (mOperatePwdCallback != null) {
						mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
					}

					if (mActionMode == 6) {
						if (mHistoryCallback != null) {
							mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
						}
					}

					if (mActionMode == 1 || mActionMode == 18) {
						// Pending handler messages 104 and 105 are dropped once the link is up.
						// Mode 17 drops only 104.
						mHandler.removeMessages(104);
						mHandler.removeMessages(105);
					}
					if (mActionMode == 17) {
						if (mConnectCallback != null) {
							MyLogger.ddLog(TAG).e("连接成功！！！");
							mConnectCallback.onSuccess();
						}
						mHandler.removeMessages(104);
					}

				}

				// Blocks the GATT callback thread for 300 ms before discovery. An interrupt is
				// only logged, and discovery still runs.
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Every mode runs the same discovery, so mode only matters in the callbacks that
				// follow.
				switch (mActionMode) {
					case 1:
						gatt.discoverServices();
						break;
					case 7:
						gatt.discoverServices();
						break;
					default:
						gatt.discoverServices();
						break;
				}
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mBleConnectState = 2;
				MyLogger.ddLog(TAG).e("BluetoothProfile.STATE_DISCONNECTED " + gatt);

				// 设备断开时走到此处
				if (mActionMode == 7) {
					if (mBindMethodCallback != null) {
						mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT, "连接已断开");
					}
				}else if(mActionMode == 3){
					if (mOperatePwdCallback != null) {
						mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
						if (mIsGetPasswordFromServer) {
							mIsGetPasswordFromServer = false;

							MyLogger.ddLog(TAG).e("connect lock failed, and get pwd list from server");
							getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
						}
					}
				} else if(mActionMode == 5) {
					if(mOperatePwdCallback != null) {
						mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
					}
				} else if(mActionMode == 6) {
					if(mHistoryCallback != null) {
						mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败，请重试");

						MyLogger.ddLog(TAG).e("connect lock failed, and get pwd list from server");
					}
				}  else if (mActionMode == 12) {
					if (mBindMethodCallback != null) {
						mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT, "连接已断开");
					}
				}else if(mActionMode == 1) {
					// The error is reported only if no successful connect happened, since
					// mIsConnect is true only between a success and the next disconnect.
					if (mGeneralCallback != null && !mIsConnect) {
						mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT, "连接已断开");
					}

					// The connection log is posted to mHandler and is skipped when the lock was
					// opened. The retry counters reset only when the server accepts the log.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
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
					
				}else if (mActionMode == 17) {
					if (mConnectCallback != null) {
						mConnectCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT, "连接已断开");
					}
				}

				// After close the gatt cannot be reused, so mCurGatt is dropped and a later
				// connect must open a new client.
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

			if (status == BluetoothGatt.GATT_SUCCESS) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				BluetoothGattService uartService = gatt
						.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));

				// A missing UART service is only logged. No callback fires and the link stays
				// open.
				if (uartService == null) {
					for (int i = 0; i < gatt.getServices().size(); i++) {
						Log.d(TAG, "service:"
								+ gatt.getServices().get(i).getUuid());
					}

					MyLogger.ddLog(TAG).e("not get dingding service");

				} else {

					// uart_ro_ch表示读蓝牙模块的某个特征
					BluetoothGattCharacteristic uart_ro_ch = uartService
							.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));

					// Requests are sent only after onDescriptorWrite reports success for 6e400003.
					// If this call fails, the failure is only logged and nothing is sent.
					if (!setCharacteristicNotification(gatt, uart_ro_ch, true)) {
						MyLogger.ddLog(TAG).e("setCharacteristicNotification error");
					}

				}

			}else if(status != BluetoothGatt.GATT_SUCCESS){
				// A failed discovery is reported only to the bind callback.
				if (mBindMethodCallback != null) {
					mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
				}
			    mCurGatt.disconnect();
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

			if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(uuidStr)) {

				MyLogger.ddLog(TAG).e("write uart rx charactor notify status:" + status);

				if (status == BluetoothGatt.GATT_SUCCESS) {

					// Sending starts only once notifications on 6e400003 are enabled, so the
					// lock's replies can reach onCharacteristicChanged.
					doSendReq();

				} else {
					mCurGatt.disconnect();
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

			if ("6e400002-b5a3-f393-e0a9-e50e24dcca9e".equals(uuidStr)) {

				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Each confirmed write on 6e400002 calls sendData again, so writes are chained
					// one per callback. A failed write only logs, and this callback sends nothing
					// further.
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
			// The buffer is replaced on every notification. Only the latest packet is kept.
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
