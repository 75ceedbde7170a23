/*
 * Turns each call the lock SDK makes to its server into one method that sends a request and passes
 * the parsed reply to a callback. Every method except checkAccessToken starts from
 * YDAsyncHttpClient.getGeneralParam(context, methodName), adds its own fields, and sends a GET,
 * POST or PUT to one of two base paths plus methodName. When that map is null, nothing is sent and
 * no callback fires. Each handler decodes the body as UTF-8, reads ErrNo and ErrMsg, and on ErrNo
 * 0 builds the listener's value. Key material from resetBleToken, fetchTransKey and getBleKey is
 * decrypted with YDBleManager's shared mEncryptKey.
 */
package com.norbetro.ydbleapi.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.HardwareInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.SlaveUserInfo;
import com.norbetro.ydbleapi.bean.UserInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.bean.VersionInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.MyLogger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 具体的http请求API文件
 */
public class HttpMethod {
    /**
     * One static Gson instance serves every HttpMethod instance and every response handler below.
     * It is used both to build request fields (lists turned into JSON text) and to map response
     * JSON onto the bean classes. Gson keeps no per-call state, so callbacks running at the same
     * time can share it.
     */
    private static Gson mGson = new Gson();

    /**
     * Sends the lock's serial, MAC, model and version fields. Every LockerInfo field except
     * zigbee_version goes through "" + value, so a null field is sent as the text "null".
     * zigbee_version is put as it is and keeps a real null.
     */
    public void getServerUuid(final Context context, String uuid, LockerInfo lockerInfo, final HttpInterface.GeneralCallback actionListener) {
        // The same path string is passed to getGeneralParam and appended to the request address.
        // Renaming it therefore changes both the common parameters built for the call and the
        // endpoint the request goes to.
        final String methodName = "device/gatewayless_lock";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        // A null map from getGeneralParam ends the method here. No request is sent and the
        // listener is never called, so a caller waiting on this callback gets no error either.
        if (params != null) {
            params.put("sn", "" + lockerInfo.getSn());
            params.put("mac", "" + lockerInfo.getMac());
            params.put("model", "" + lockerInfo.getModelName());
            params.put("app_version", "" + lockerInfo.getApp_version());
            params.put("hardware_version", "" + lockerInfo.getHardware_version());
            params.put("zigbee_version", lockerInfo.getZigbee_version());
            params.put("protocol_version", "" + lockerInfo.getProtocol_version());
            params.put("factory_state", "" + lockerInfo.getFactory_state());
            params.put("has_super", "" + lockerInfo.getHas_super());
            // uuid is put as it is, without the "" + conversion used for the LockerInfo fields, so
            // a null uuid stays a real null in the map.
            params.put("uuid", uuid);
            RequestParams requestParams = new RequestParams(params);

            // The handler is built with context.getMainLooper(), so its onSuccess and onFailure
            // are posted to the main thread. That is why listeners of this call may touch UI state
            // directly.
            YDAsyncHttpClient.put("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // UTF-8 is a charset every Java platform must support, so the
                        // UnsupportedEncodingException branch below does not run in practice. If
                        // it did, it would only print a stack trace and call nothing.
                        String responseString = new String(responseBody, "UTF-8");
                        // ErrNo and ErrMsg are both required even on success. If either is
                        // missing, getInt or getString throws JSONException. The catch below
                        // reports it to the listener as an error. The same holds in every
                        // handler here.
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            // Gson maps the whole response, including ErrNo and ErrMsg, onto
                            // UuidAndSecretInfo. Only the fields that class declares are kept. If
                            // fromJson returned null, the check below would let the callback end
                            // with no listener call.
                            UuidAndSecretInfo uuidInfo = mGson.fromJson(responseString, UuidAndSecretInfo.class);
                            if (uuidInfo != null) {
                                actionListener.onSuccess(0, uuidInfo);
                            }
                        } else if (errno == 4002) {
                            actionListener.onSuccess(4002);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // statusCode here comes from the HTTP client for the failed request, not from
                    // the server's ErrNo. Both kinds of code arrive through the same onError, so a
                    // caller cannot tell them apart by the method alone.
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * 该门锁注册和绑定成功
     */
    public void deviceRegisterOk(final Context context, String uuid, String state, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "device/gatewayless_lock/register_state";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            // "" + uuid turns a null uuid into the text "null" before it is sent. state, on the
            // next line, is put as given.
            params.put("uuid", "" + uuid);
            params.put("state", state);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.put("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess(0);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * This request is a POST with a handler built without a looper, unlike the main-looper
     * handlers of getServerUuid and deviceRegisterOk. The thread that runs its callbacks therefore
     * depends on the thread that calls bindUserDevice.
     */
    public void bindUserDevice(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "gatewaylessbleapi/bind_user_device";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", "" + uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.post("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        // Only ErrNo is used on success. Any other field in the reply is ignored,
                        // and the listener gets onSuccess(0).
                        if (errno == 0) {
                            actionListener.onSuccess(0);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * 获取服务器时间
     */
    public void fetchServerTime(final Context context, final HttpInterface.GeneralCallback actionListener) {
        // fetchServerTime and getServerTime ask for the same server method on different base
        // paths. This one delivers the result on the main looper as a long, read with getLong;
        // getServerTime reads it with getString.
        final String methodName = "server_time";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            // getLong makes "time" mandatory on ErrNo 0. If it is missing, the
                            // JSONException catch reports an error, not a time.
                            long time = inforObj.getLong("time");
                            actionListener.onSuccess(0, time);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * 上传门锁电量
     */
    public void uploadBattery(final Context context, LockerInfo lockerInfo, String uuid, int battery, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "device/battery";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", "" + uuid);
            // The int battery is sent as decimal text, so 87 becomes "87". No range check is
            // applied here; any int, negative ones included, is passed through.
            params.put("battery", "" + battery);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.put("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            actionListener.onSuccess(0);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Unlike most handlers, a transport failure here carries its own fixed message
                    // instead of the shared network-error text. The statusCode is still passed
                    // through.
                    actionListener.onError(statusCode, "更新电量失败");
                }
            });
        }
    }

    /**
     * The token reset is sent as a POST with no looper given to the handler, so callbacks run on a
     * thread chosen by the caller's context. This differs from getBleKey, which handles the same
     * token payload on the main looper.
     */
    public void resetBleToken(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "ble/operations/reset_token";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", "" + uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.post("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            // The full response is logged before decryption, so the logged token
                            // and secret are the values as received from the server.
                            MyLogger.ddLog("111").e("responseString:" + responseString);
                            // Only the presence of "token" decides the outcome. Without it, ErrNo 0
                            // produces no callback at all.
                            if (inforObj.has("token")) {
                                JSONObject tokenObj = inforObj.getJSONObject("token");

                                // The nested "token" object is re-serialised with toString and
                                // mapped by Gson onto BleKeyInfo. The token and secret it carries
                                // are still encrypted at this point.
                                BleKeyInfo bleKeyInfo = mGson.fromJson(tokenObj.toString(), BleKeyInfo.class);
                                // mEncryptKey is read when the response arrives, not when the
                                // request is made. Whatever value YDBleManager holds at that
                                // moment is the key used for both decrypt calls.
                                String encryptK = YDBleManager.getInstance().mEncryptKey;
                                // The token is decrypted before the AES secret, both with
                                // mEncryptKey. If either call throws, the listener gets an error
                                // and no key.
                                try {
                                    bleKeyInfo.setToken(AesUtil.cbcDecrypt(bleKeyInfo.getToken(), encryptK));
                                    bleKeyInfo.setAesSecret(AesUtil.cbcDecrypt(bleKeyInfo.getAesSecret(), encryptK));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "钥匙解密失败");
                                    return;
                                }

                                // When the response succeeds, the listener receives BleKeyInfo
                                // with the token and AES secret replaced by their decrypted forms.
                                // The other fields are left as Gson set them.
                                actionListener.onSuccess(0, bleKeyInfo);
                            }
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * 从服务器获取和设备通信的transkey
     */
    public void fetchTransKey(final Context context, final String uuid, final HttpInterface.GeneralCallback actionListener) {
        // The uuid is put unconverted and the request goes out as a GET, so all parameters travel
        // in the query string. The handler runs on the main looper.
        final String methodName = "ble/trans_secret";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            RequestParams requestParams = new RequestParams(params);
            String url = "https://lockapi.vendor.example/appapi/v1/" + methodName;
            // The full address and the encoded parameter list are logged before the request is
            // sent. A failure is logged again in onFailure with its status code.
            MyLogger.ddLog("YDBleManager").e("fetchTransKey url is: " + url);
            MyLogger.ddLog("YDBleManager").e("fetchTransKey param is: " + requestParams.toString());
            YDAsyncHttpClient.get(url, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        MyLogger.ddLog("YDBleManager").e("fetchTransKey return success is: " + responseString);
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            // getString makes "secret" mandatory once ErrNo is 0. The emptiness
                            // check below only handles a secret that is present.
                            String transkey = inforObj.getString("secret");
                            // A present but empty "secret" goes to onError with errno 0 and the
                            // server's ErrMsg. So a zero code can still arrive as an error. A
                            // missing "secret" key or a secret that fails to decrypt throws, and
                            // is reported as an error by the catches below.
                            if (!TextUtils.isEmpty(transkey)) {
                                String encryptK = YDBleManager.getInstance().mEncryptKey;
                                String decryptTransKey = AesUtil.cbcDecrypt(transkey, encryptK);
                                // The listener receives the decrypted transfer key as a String
                                // through the two-argument onSuccess, with code 0.
                                actionListener.onSuccess(0, decryptTransKey);
                            } else {
                                actionListener.onError(errno, errorMsg);
                            }
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    } catch (Exception e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLogger.ddLog("YDBleManager").e("fetchTransKey return error: " + statusCode);
                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }

    /**
     * 更新设备使用状态。
     */
    public void updateBleUsedState(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        // The uuid is sent with PUT and the reply only decides between onSuccess() with no
        // arguments and onError. No field besides ErrNo and ErrMsg is read.
        final String methodName = "ble/used_state";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", "" + uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.put("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A transport failure reports the fixed code 1002 instead of statusCode.
                    // Callers of this method therefore see the same code for every failure status.
                    actionListener.onError(1002, "连接网络错误");
                }
            });
        }
    }

    /**
     * 通知服务器通信完成
     */
    public void registFinish(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "register_finish";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", "" + uuid);
            RequestParams requestParams = new RequestParams(params);

            // POST on the shorter base path with the main looper. The success path calls the
            // no-argument onSuccess, so no server data reaches the caller.
            YDAsyncHttpClient.post("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                // A transport or HTTP failure reaches the caller through onError with the status.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * A GET that sends the uuid and reduces the reply to onSuccess() for ErrNo 0 or onError with
     * the server's code and message. The handler has no looper argument.
     */
    public void checkTargetUserExist(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "check_target_user_exist";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", "" + uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                // As in registFinish, a transport or HTTP failure reaches the listener through
                // onError.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * “完全共享”用户操作
     *
     * @param uuid           门锁uuid
     * @param slaveName      共享用户的手机号
     * @param slaveNick      共享用户的昵称
     * @param permissionJson 权限的json
     */
    public void authorizeBleKey2User(final Context context, String uuid, String slaveName, String slaveNick, String permissionJson, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "ble/user";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", "" + uuid);
            // slaveName and slaveNick are put as given. Per the doc comment they hold the shared
            // user's phone number and nickname.
            params.put("slave_name", slaveName);
            params.put("slave_nickname", slaveNick);
            // notify is always sent as "1"; no argument of this method can change it.
            params.put("notify", "1");
            // permissionJson is passed through as ready-made JSON text. This method neither builds
            // nor checks it, so the caller is responsible for its format.
            params.put("permission", permissionJson);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.put("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * Only the shared parameters from getGeneralParam are sent, with no uuid. The reply body
     * beyond ErrNo and ErrMsg is not read, so this call yields no device list itself.
     */
    public void getDeviceListFromServer(final Context context, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "user_device_list";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess();
                        } else {
                            // A non-zero ErrNo goes to onWrong with only the message, so the
                            // numeric code is not passed on. The same routing is used by
                            // getBleKeyFromServer.
                            actionListener.onWrong(errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        MyLogger.ddLog("HttpMethod").i("connectionLog UnsupportedEncodingException:" + e.getMessage());
                        e.printStackTrace();
                    } catch (JSONException e) {
                        MyLogger.ddLog("HttpMethod").i("connectionLog JSONException:" + e.getMessage());
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    } catch (Exception e) {
                        MyLogger.ddLog("HttpMethod").i("connectionLog Exception:" + e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Network failures pass an empty message, unlike the earlier methods, so
                    // callers must rely on statusCode alone.
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 删除已经授权过的钥匙
     */
    public void delBleKeyOfServer(final Context context, String uuid, String slaveName, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "relation/operations/unbind_slave";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            // The second argument is sent under the field name "userid", so whatever identifier
            // the caller passes as slaveName is what the server receives as the user id.
            params.put("userid", slaveName);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.post("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 从服务器获取所有已经授权的钥匙
     */
    public void getBleKeyListFromServer(final Context context, String uuid, final YDBleCallback.GeneralCallback actionListener) {
        // This method and uploadBleKeyIdList2Server take a YDBleCallback.GeneralCallback, not the
        // HttpInterface callback used elsewhere in this class. Callers must pass the matching
        // type.
        final String methodName = "relation/list";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            List<SlaveUserInfo> slaveUsers = new ArrayList<>();

                            // The value is thrown away, but the read still makes the field
                            // mandatory. A response without a numeric ble_synchronize_time throws
                            // JSONException, and the listener gets an error instead of a list.
                            inforObj.getLong("ble_synchronize_time");

                            JSONArray dataArray = inforObj.getJSONArray("users");
                            // An empty "users" array gives an empty list through onSuccess. Every
                            // element must carry a "permission" object, because getJSONObject
                            // throws on the first one that lacks it, and the listener gets an error.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject object = dataArray.getJSONObject(i);
                                // Gson first builds SlaveUserInfo from the whole user object. The
                                // permission object is then parsed on its own into YDPermission
                                // and set afterwards, so the value set by the next lines is what
                                // the list holds.
                                SlaveUserInfo slaveUserInfo = mGson.fromJson(object.toString(), SlaveUserInfo.class);

                                JSONObject permissionJson = object.getJSONObject("permission");
                                YDPermission permission = mGson.fromJson(permissionJson.toString(), YDPermission.class);
                                slaveUserInfo.setPermission(permission);
                                slaveUsers.add(slaveUserInfo);
                            }
                            // The list keeps the order of the "users" array. With an empty array,
                            // onSuccess(0, emptyList) still fires.
                            actionListener.onSuccess(0, slaveUsers);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    public void uploadBleKeyIdList2Server(final Context context, final String uuid, List<Integer> localBleIdList, final YDBleCallback.GeneralCallback actionListener) {
        final String methodName = "gatewaylessbleapi/synchronize_ble_ids";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            // RequestParams copies the map, so every entry must be in it before construction
            params.put("BLEIDs", mGson.toJson(localBleIdList));
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 从服务器获取主用户的钥匙
     */
    public void getBleKey(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        // getBleKey and resetBleToken parse the same token payload in the same way. This one
        // issues a GET and delivers its callbacks on the main looper.
        final String methodName = "ble/token";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            // Only the presence of "token" decides whether any callback fires.
                            if (inforObj.has("token")) {
                                JSONObject tokenObj = inforObj.getJSONObject("token");

                                BleKeyInfo bleKeyInfo = mGson.fromJson(tokenObj.toString(), BleKeyInfo.class);
                                String encryptK = YDBleManager.getInstance().mEncryptKey;
                                try {
                                    // Same order and rules as in resetBleToken: a throw on either
                                    // field reaches the listener as an error, not as a key.
                                    bleKeyInfo.setToken(AesUtil.cbcDecrypt(bleKeyInfo.getToken(), encryptK));
                                    bleKeyInfo.setAesSecret(AesUtil.cbcDecrypt(bleKeyInfo.getAesSecret(), encryptK));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "钥匙解密失败");
                                    return;
                                }
                                // Reached only after both decrypt calls succeed. The listener then
                                // gets code 0 and a BleKeyInfo whose token and AES secret are
                                // plain text.
                                actionListener.onSuccess(0, bleKeyInfo);
                            }
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    public void getBleKeyFromServer(final Context context, final String uuid, final HttpInterface.GeneralCallback actionListener) {
        // Success requires "deviceinfo", "hardware_info" and a "versions" entry inside it. A
        // missing one throws JSONException, and the listener gets the common error instead of a
        // DeviceInfo.
        final String methodName = "user_device_info";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            // "deviceinfo" is read with getString, so the value is handled as JSON
                            // text and mapped by Gson onto DeviceInfo.
                            String data = inforObj.getString("deviceinfo");
                            DeviceInfo deviceInfo = mGson.fromJson(data, DeviceInfo.class);

                            JSONObject hardwareJson = inforObj.getJSONObject("hardware_info");
                            HardwareInfo hardwareInfo = mGson.fromJson(hardwareJson.toString(), HardwareInfo.class);
                            // The versions entry is read as text and mapped by Gson onto
                            // VersionInfo on its own. It is then set on HardwareInfo, and
                            // HardwareInfo is set on DeviceInfo, giving a three-level object.
                            String versionData = hardwareJson.getString("versions");
                            VersionInfo versionInfo = mGson.fromJson(versionData, VersionInfo.class);
                            hardwareInfo.setVersionInfo(versionInfo);
                            deviceInfo.setHardwareInfo(hardwareInfo);
                            // errno is 0 on this branch, so onSuccess always receives code 0 here.
                            actionListener.onSuccess(errno, deviceInfo);
                        } else {
                            actionListener.onWrong(errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 验证token是否有效
     */
    public void checkAccessToken(String token, final HttpInterface.GeneralCallback actionListener) {
        // Unlike every other method here, the parameters are built directly, without
        // getGeneralParam and without a Context. The request is sent whenever this method is
        // called, and the handler has no looper argument.
        RequestParams params = new RequestParams();
        params.put("access_token", token);
        // "from" is sent as the fixed number 2 along with the token being checked.
        params.put("from", 2);

        String url = "https://passport.vendor.example/check_accesstoken";
        YDAsyncHttpClient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String responseString = new String(responseBody, "UTF-8");
                    JSONObject inforObj = new JSONObject(responseString);

                    int errno = inforObj.getInt("ErrNo");
                    String errorMsg = inforObj.getString("ErrMsg");
                    if (errno == 0) {
                        // On ErrNo 0 the whole response text is mapped by Gson onto UserInfo, and
                        // the listener receives it with code 0.
                        UserInfo userInfo = mGson.fromJson(responseString, UserInfo.class);
                        actionListener.onSuccess(errno, userInfo);
                    } else {
                        actionListener.onError(errno, errorMsg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                actionListener.onError(statusCode, "");
            }
        });
    }

    /**
     * 同步服务器和本地pwd数据库
     */
    public void uploadPwdList2Server(final Context context, final String uuid, List<LockPasswordInfo> localPwdList, long latestSyncTime, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "password/operations/synchronize";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            // The local password list is sent as one JSON array text produced by Gson from the
            // LockPasswordInfo objects, so the server sees each object's serialised fields.
            params.put("passwords", mGson.toJson(localPwdList));
            // The long is multiplied by 1000 before it is sent, so 1500 becomes "1500000". The
            // multiplication is done in long arithmetic, which avoids int overflow for large
            // values.
            params.put("time", String.valueOf(latestSyncTime * 1000));//上次同步时间
            RequestParams requestParams = new RequestParams(params);

            MyLogger.ddLog("111").e("uploadPwdList2Server");

            YDAsyncHttpClient.post("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        // ErrNo and ErrMsg are logged joined with no separator; the listener then
                        // gets onSuccess() or onError as usual.
                        MyLogger.ddLog("111").e("111:" + errno + errorMsg);
                        if (errno == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 强制删除服务器密码
     */
    public void forceDeletePwdOfServer(final Context context, String uuid, int pwdId, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "delete_password";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            // The int password id is sent as decimal text, so 12 becomes "12". Success carries no
            // data, only the no-argument onSuccess.
            params.put("id", "" + pwdId);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.post("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 从服务器获取密码列表
     */
    public void getPasswordsFromServer(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "fetch_passwords";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            // "passwords" must be a JSON object, not an array. Its keys are
                            // iterated, but only the values are used to build the list.
                            JSONObject passwordObj = inforObj.getJSONObject("passwords");
                            List<LockPasswordInfo> serverPasswords = new ArrayList<>();

                            Iterator<String> keys = passwordObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Each value under "passwords" must itself be an object, or
                                // getJSONObject throws and the whole call reports the common
                                // error. All fields inside are optional and are checked with has
                                // first.
                                JSONObject passwordJson = passwordObj.getJSONObject(key);
                                LockPasswordInfo pwdInfo = new LockPasswordInfo();
                                if (passwordJson.has("id")) {
                                    pwdInfo.setId(passwordJson.getInt("id"));
                                }
                                if (passwordJson.has("is_default")) {
                                    pwdInfo.setIs_default(passwordJson.getInt("is_default"));
                                }
                                if (passwordJson.has("status")) {
                                    pwdInfo.setStatus(passwordJson.getInt("status"));
                                }
                                if (passwordJson.has("description")) {
                                    pwdInfo.setDescription(passwordJson.getString("description"));
                                }
                                if (passwordJson.has("time")) {
                                    pwdInfo.setCreateTime(passwordJson.getLong("time"));
                                }
                                if (passwordJson.has("name")) {
                                    pwdInfo.setName(passwordJson.getString("name"));
                                }
                                // pwd_state is the only field given an explicit default here. A
                                // missing value is set to 0, while other missing fields keep
                                // whatever LockPasswordInfo starts with.
                                if (passwordJson.has("pwd_state")) {
                                    pwdInfo.setPwd_state(passwordJson.getInt("pwd_state"));
                                } else {
                                    pwdInfo.setPwd_state(0);
                                }
                                if (passwordJson.has("operation_stage")) {
                                    pwdInfo.setOperation_stage(passwordJson.getInt("operation_stage"));
                                }
                                if (passwordJson.has("operation")) {
                                    pwdInfo.setOperation(passwordJson.getInt("operation"));
                                }
                                if (passwordJson.has("notify")) {
                                    pwdInfo.setNotify(passwordJson.getInt("notify"));
                                }

                                if (passwordJson.has("permission_state")) {
                                    pwdInfo.setPermission_state(passwordJson.getInt("permission_state"));
                                }

                                // A permission object is attached only if the server sent one. Its
                                // status, begin and end are each optional, and a missing one keeps
                                // the default from YDPermission's constructor.
                                if (passwordJson.has("permission")) {
                                    YDPermission permission = new YDPermission();
                                    JSONObject permissionJson = passwordJson.getJSONObject("permission");
                                    if (permissionJson.has("status")) {
                                        permission.setStatus(permissionJson.getInt("status"));
                                    }

                                    if (permissionJson.has("begin")) {
                                        permission.setBegin(permissionJson.getLong("begin"));
                                    }
                                    if (permissionJson.has("end")) {
                                        permission.setEnd(permissionJson.getLong("end"));
                                    }
                                    pwdInfo.setPermission(permission);
                                }
                                serverPasswords.add(pwdInfo);
                            }
                            // The list order follows the iteration order of passwordObj.keys(). An
                            // empty "passwords" object gives an empty list through onSuccess(0,
                            // list).
                            actionListener.onSuccess(errno, serverPasswords);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 从服务器获取开锁记录
     *
     * @param end            结束时间戳
     * @param offset         偏移量
     * @param limit          每次获取的开锁记录个数
     */
    public void getOpenDoorHistory(final Context context, final String uuid, long end, int offset, int limit, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "get_lock_envents";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            params.put("end", "" + end);
            params.put("offset", "" + offset);
            // The limit argument is sent under the field name "count". end and offset are sent
            // under their own names as decimal text.
            params.put("count", "" + limit);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            String dataList = inforObj.getString("lock_events");
                            // The anonymous TypeToken subclass keeps the generic type
                            // List<OpenDoorHistoryInfo> at runtime. Gson then builds
                            // OpenDoorHistoryInfo elements instead of generic maps.
                            Type type = new TypeToken<List<OpenDoorHistoryInfo>>() {
                            }.getType();
                            List<OpenDoorHistoryInfo> historyInfoList = mGson.fromJson(dataList, type);
                            actionListener.onSuccess(errno, historyInfoList);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 获取服务器时间
     */
    public void getServerTime(final Context context, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "server_time";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            // Unlike fetchServerTime, the time is passed on as a String through
                            // onSuccess(errno, time). A caller switching between the two must
                            // expect a different value type.
                            String time = inforObj.getString("time");
                            actionListener.onSuccess(errno, time);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 取到服务器记录的最晚的一条history记录的时间戳，开始同步记录
     */
    public void getLatestHistoryTimeStampFromServer(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        // The uuid is sent by POST on the main looper. On success the listener receives the
        // server's "time" value as a long with code 0.
        final String methodName = "history/operations/synchronization_begin";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.post("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        // The time is read with getLong, so a non-numeric value throws and the
                        // listener gets an error.
                        if (errno == 0) {
                            long time = inforObj.getLong("time");
                            actionListener.onSuccess(0, time);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 上传历史记录给服务器
     */
    public void uploadHistory2Server(final Context context, String uuid, String events, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "history/operations/synchronize";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            // events is passed through as the caller supplied it. This method neither builds nor
            // checks the event format.
            params.put("events", events);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.post("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        MyLogger.ddLog("HttpMethod").i("uploadHistory2Server response : " + responseString);
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            // errno is 0 on this branch, so the listener receives onSuccess(0).
                            // The response is logged in full before it is parsed.
                            actionListener.onSuccess(errno);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * 通知服务器开锁记录上传完成
     */
    public void informUploadHistoryComplete2Server(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        // Each call is independent and carries only the uuid. Nothing in this class links it to
        // earlier getLatestHistoryTimeStampFromServer or uploadHistory2Server calls, so any order
        // between them is up to the caller.
        final String methodName = "history/operations/synchronization_end";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.post("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");

                        if (errno == 0) {
                            actionListener.onSuccess(errno);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }

    /**
     * 发送新密码给用户
     */
    public void sendNewPwd2User(final Context context, String uuid, String userName, String phoneNum, long permissionEnd, final HttpInterface.GeneralCallback actionListener) {
        MyLogger.ddLog("111").e("sendNewPwd2User");
        final String methodName = "add_password_without_center";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            params.put("name", userName);
            params.put("phonenumber", phoneNum);
            // permissionEnd is sent as decimal text, so 3600 becomes "3600". userName and phoneNum
            // are put as given.
            params.put("permission_end", permissionEnd + "");
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.post("https://lockapi.vendor.example/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        MyLogger.ddLog("111").e("send pwd responseString:" + responseString);
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            actionListener.onSuccess(errno);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }

    /**
     * 查询门锁是否已绑定用户，未绑定时返回auth_token和时间
     */
    public void checkAndGetToken(final Context context, final String postUuid, final HttpInterface.GeneralCallback actionListener) {
        // The uuid is sent by GET on the main looper. The reply's "bind" flag decides which
        // onSuccess overload the listener receives.
        final String methodName = "ble/dark_bind_state";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", postUuid);
            final RequestParams requestParams = new RequestParams(params);
            YDAsyncHttpClient.get("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        MyLogger.ddLog("YDBleManager").e("checkAndGetToken response received");
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            // Which onSuccess overload runs depends on the bind state. An unbound
                            // lock must come with "auth_token" and "time", or JSONException ends
                            // the call with an error. A bound lock reports only the flag.
                            boolean isBind = inforObj.getBoolean("bind");
                            if (!isBind) {
                                //没绑定
                                String token = inforObj.getString("auth_token");
                                long timeStamp = inforObj.getLong("time");
                                // The three-argument overload carries the bind flag (false here),
                                // the auth token string and the time as a long. The bound case
                                // uses the one-argument boolean overload.
                                actionListener.onSuccess(isBind, token, timeStamp);
                            } else {
                                actionListener.onSuccess(isBind);
                            }
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLogger.ddLog("YDBleManager").e("检查token失败");
                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }

    /**
     * 上传门锁固件版本信息到服务器
     */
    public void uploadFirmwareInfo2Server(final Context context, String uuid, String appVersion, String zigVersion, String hardWareVersion, String protocolVersion, final HttpInterface.GeneralCallback actionListener) {
        // Unlike getServerUuid, each version string is put as the caller passed it, with no "" +
        // conversion, so null arguments stay null in the map.
        final String methodName = "device/lock/versions";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            params.put("app_version", appVersion);
            params.put("zigbee_version", zigVersion);
            params.put("hardware_version", hardWareVersion);
            params.put("protocol_version", protocolVersion);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.put("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);

                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            actionListener.onSuccess(errno);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }

    /**
     * 获取加密key
     */
    public void getEncryptKey(final Context context, final String timeStamp, final HttpInterface.GeneralCallback actionListener) {
        // Only the caller's timestamp is added to the shared parameters. The reply's "secret" is
        // the single value read on success.
        final String methodName = "crypt_secret";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("timestamp", timeStamp);
            RequestParams requestParams = new RequestParams(params);

            YDAsyncHttpClient.get("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject inforObj = new JSONObject(responseString);

                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            String secret = inforObj.getString("secret");
                            // The secret is handed on as received, through the one-argument String
                            // overload, without the cbcDecrypt step that fetchTransKey and
                            // getBleKey apply.
                            actionListener.onSuccess(secret);
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }

    /**
     * 上报蓝牙连接记录
     *
     * @param context  上下文参数
     * @param type     1:开锁成功|2:连接成功，开锁失败|其他:连接失败
     */
    public void connectionLog(final Context context, String uuid, int type, int connectCount, int openCount, String error_log, final HttpInterface.GeneralCallback actionListener) {
        final String methodName = "bluetooth/connection_log";
        HashMap<String, String> params = YDAsyncHttpClient.getGeneralParam(context, methodName);
        if (params != null) {
            params.put("uuid", uuid);
            // The int arguments become decimal text, so connectCount 3 is sent as "3" in
            // bd_reconnection_num. openCount goes in lock_reconnection_num.
            params.put("type", type + "");
            params.put("bd_reconnection_num", connectCount + "");
            params.put("lock_reconnection_num", openCount + "");
            params.put("error_log", error_log);
            // The timestamp is taken from System.currentTimeMillis() when the request is built,
            // not when the lock event happened. "os" is always sent as "Android".
            params.put("timestamp", System.currentTimeMillis() + "");
            params.put("os", "Android");
            RequestParams requestParams = new RequestParams(params);
            MyLogger.ddLog("HttpMethod").i("connectionLog request - -  url:https://lockapi.vendor.example/v1/" + methodName + " params:" + requestParams.toString());
            // This log line turns type into a label the same way the doc comment describes: 1, 2,
            // and any other value. It has no effect on what is sent.
            MyLogger.ddLog("HttpMethod").i("connectionLog " +
                    "蓝牙连接次数:" + connectCount +
                    " &开锁重试:" + openCount +
                    " &type:" + (type == 1 ? "开锁成功" : type == 2 ? "连接成功，开锁失败" : "连接失败") +
                    " &errorLog:" + error_log);
            YDAsyncHttpClient.post("https://lockapi.vendor.example/appapi/v1/" + methodName, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        MyLogger.ddLog("HttpMethod").i("response connectionLog" + responseString);
                        JSONObject inforObj = new JSONObject(responseString);
                        int errno = inforObj.getInt("ErrNo");
                        String errorMsg = inforObj.getString("ErrMsg");
                        if (errno == 0) {
                            // Success delivers the no-argument onSuccess. Non-zero codes reach
                            // onError with the server's message, and the response is logged before
                            // parsing.
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errno, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        actionListener.onError(Constants.YD_BLE_ERROR_CODE_COMMON_ERROR, "服务器返回数据错误");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }
}
