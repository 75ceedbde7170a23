/*
 * Exposes Bluetooth lock operations to script code running in a UZWebView by forwarding each call
 * to the YDBleManager singleton. Each jsmethod_ entry point reads its arguments from the
 * UZModuleContext and turns any JSON arguments into beans with Gson. It then passes them, with the
 * Android context, to the manager. Results come back through YDBleCallback listeners, which build
 * org.json replies and send them to the same module context: success(ret, true) for final results,
 * success(ret, false) for stage or progress reports, and error(ret, err, false) for failures. Each
 * anonymous callback captures its own moduleContext, so replies reach the script call that started
 * the operation.
 */
package com.dorrobex.ydapi;

import android.util.Log;

import com.google.gson.Gson;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDBleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method is named jsmethod_ plus an operation name and takes a single
 * UZModuleContext, which carries both the script's arguments and the channel for the reply. The
 * methods hold no per-call fields. The only state they share is the manager reached through
 * YDBleManager.getInstance().
 */
public class YDBleApi extends UZModule {

    private static YDBleApi instance = null;

    /**
     * The web view goes to UZModule. The inherited getContext(), which every method passes to the
     * manager, comes from that base class.
     */
    public YDBleApi(UZWebView webView) {
        super(webView);
    }

    /**
     * Reads the "token" argument and hands it to the manager with a GeneralCallback. The script
     * receives either {errcode:0} flagged true, or a failure in which the code and the message are
     * split across two objects.
     */
    public void jsmethod_setAccessToken(final UZModuleContext moduleContext){
        String token = moduleContext.optString("token");
        // All tracing uses Log.e with the tag "ydble", so filtering logcat on that tag shows the
        // start, stage, success and failure lines of every operation in this class.
        Log.e("ydble","start setAccessToken");
        YDBleManager.getInstance().setAccessToken(getContext(), token, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                Log.e("ydble","setAccessToken success");
                JSONObject ret = new JSONObject();
                // org.json declares JSONException on put. With a fixed non-null key and an int
                // value it is not expected here, so the catch only prints the trace and the reply
                // below is still sent.
                try {
                    // errcode 0 marks final success throughout this class. Failure replies carry
                    // the manager's own code instead, so a script can test errcode against 0 on
                    // the final reply.
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The second argument is true only in onSuccess handlers across this class. Every
                // stage or progress report and every error passes false, so that flag is what
                // separates the last success reply from intermediate ones.
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","setAccessToken failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Error replies split the data: ret holds only errcode and err holds only errMsg.
                // Every onError in this class uses that same shape, so script error handlers can
                // be shared.
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * Asks the manager to drop the access token. Nothing is sent back through moduleContext, so
     * the script gets no callback, success or error, from this call.
     */
    public void jsmethod_delAccessToken(final UZModuleContext moduleContext){
        Log.e("ydble","start delAccessToken");
        YDBleManager.getInstance().delAccessToken(getContext());
    }

    /**
     * Passes the "uuid" argument and the context to the manager's initialize. Like delAccessToken
     * it takes no callback and sends no reply to the script.
     */
    public void jsmethod_initialize(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start initialize, uuid is:" + uuid);
        YDBleManager.getInstance().initialize(getContext(), uuid);
    }

    /**
     * Uses the three-handler matchLockCallback. onStage reports go out flagged false, and the
     * operation ends with either onSuccess ({errcode:0}, flagged true) or onError (the split
     * errcode/errMsg pair).
     */
    public void jsmethod_matchLock(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start matchLock, uuid is:" + uuid);
        YDBleManager.getInstance().matchLock(getContext(), uuid, new YDBleCallback.matchLockCallback() {
            @Override
            public void onStage(int stageCode, String stageMsg) {
                Log.e("ydble","matchLock stage");
                JSONObject ret = new JSONObject();
                try {
                    // Stage codes are written under the same errcode key as the final result. A
                    // script can tell a stage reply apart by its stageMsg field and the false
                    // flag, not by the key name.
                    ret.put("errcode",stageCode);
                    ret.put("stageMsg",stageMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,false);
            }
            @Override
            public void onSuccess(Object... params) {
                Log.e("ydble","matchLock success");
                // The manager hands a uuid string as the first success parameter. It is cast and
                // logged only; the reply to the script contains just errcode 0.
                String uuid = (String) params[0];
                Log.e("ydble","matchLock return msg:" + uuid);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","matchLock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * Forwards the lock "uuid" to the manager's openLock with a GeneralCallback. Replies follow
     * the basic pattern: {errcode:0} flagged true, or errcode in ret and errMsg in err.
     */
    public void jsmethod_openLock(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start openLock, uuid is:" + uuid);
        YDBleManager.getInstance().openLock(getContext(), uuid, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                Log.e("ydble","openLock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","openLock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * BindLockCallback has an onProgress handler in place of onStage. This class forwards it
     * exactly like a stage report: code under errcode, message under stageMsg, flag false.
     */
    public void jsmethod_bindLock2User(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start bindLock2User, uuid is:" + uuid);
        YDBleManager.getInstance().bindLock2User(getContext(), uuid, new YDBleCallback.BindLockCallback() {
            @Override
            public void onSuccess(Object... params) {
                Log.e("ydble","bindLock2User success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","bindLock2User failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }

            @Override
            public void onProgress(int stageCode, String stageMsg) {
                Log.e("ydble","bindLock2User onProgress");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",stageCode);
                    ret.put("stageMsg",stageMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,false);
            }
        });
    }

    /**
     * Collects the lock uuid, the target phone number, the key name and a permission object, then
     * passes all four to the manager in that order. The reply carries no payload beyond errcode.
     */
    public void jsmethod_sendBleKey2User(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        String phoneNum = moduleContext.optString("phoneNum");
        String keyName = moduleContext.optString("keyName");
        // "permission" arrives as a JSON object and is mapped onto YDPermission by Gson field
        // names, as pwdInfo is in writePassword2Lock.
        YDPermission ydPermission = new Gson().fromJson(moduleContext.optString("permission"), YDPermission.class);
        // Arguments are concatenated with no separators. For example, uuid "A1", phoneNum "22" and
        // keyName "k" print as "A122k", followed by the YDPermission's toString output.
        Log.e("ydble","start sendBleKey2User, param is:" + uuid + phoneNum + keyName + ydPermission);
        YDBleManager.getInstance().sendBleKey2User(getContext(), uuid, phoneNum, keyName, ydPermission,  new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","sendBleKey2User success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","sendBleKey2User failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * The script key is "userName" with a capital N, read into the local username. It reaches the
     * manager as the third argument after the context and the uuid.
     */
    public void jsmethod_delBleKeyOfServer(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        String username = moduleContext.optString("userName");
        Log.e("ydble","start delBleKeyOfServer, params is:" + uuid + username);
        YDBleManager.getInstance().delBleKeyOfServer(getContext(), uuid, username, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","delBleKeyOfServer success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","delBleKeyOfServer failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * The "list" value arrives as a JSON array of key ids and is read as a list of integers.
     */
    public void jsmethod_updateBleKeyListOfLock(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        // The script must send "list" as the JSON text of an integer array. For example, "[3,7]"
        // becomes Integer[]{3,7}, and Arrays.asList gives a fixed-size view of it. The copy into a
        // new ArrayList is needed because that view is not a java.util.ArrayList and could not be
        // assigned to the declared type.
        ArrayList<Integer> list = new ArrayList<Integer>(Arrays.asList(new Gson().fromJson(moduleContext.optString("list"), Integer[].class)));
        // ArrayList.toString prints the elements in brackets, so the example above logs the uuid
        // followed directly by "[3, 7]".
        Log.e("ydble","start updateBleKeyListOfLock, params is:" + uuid + list.toString());
        YDBleManager.getInstance().updateBleKeyListOfLock(getContext(), uuid, list, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","updateBleKeyListOfLock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","updateBleKeyListOfLock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * Fetches the key list for the lock "uuid" from the server through the manager. On success the
     * first parameter is taken as a raw List and returned to the script under "list".
     */
    public void jsmethod_getBleKeyListFromServer(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start getBleKeyListFromServer, params is:" + uuid);
        YDBleManager.getInstance().getBleKeyListFromServer(getContext(), uuid, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","getBleKeyListFromServer success");
                List list = (List) objects[0];
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                    // Gson writes the list's elements into a JSON string by their fields, and
                    // JSONArray reparses that text so it can nest inside the org.json reply. A
                    // null list would serialize as "null", which JSONArray rejects. The catch
                    // would then leave a reply holding only errcode 0.
                    ret.put("list", new JSONArray(new Gson().toJson(list)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","getBleKeyListFromServer failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * Resets the BLE key of the lock. The success reply carries errcode 0 and the DeviceInfo that
     * the manager hands over in objects[0], under "deviceInfo".
     */
    public void jsmethod_resetBleKey(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start resetBleKey, params is:" + uuid);
        YDBleManager.getInstance().resetBleKey(getContext(), uuid, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","resetBleKey success");
                // The first success parameter is cast to DeviceInfo. The Gson-to-JSONObject round
                // trip below turns its fields into a nested JSON object, in the same way the key
                // list becomes a nested array.
                DeviceInfo deviceInfo = (DeviceInfo) objects[0];
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                    ret.put("deviceInfo", new JSONObject(new Gson().toJson(deviceInfo)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","resetBleKey failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * Parses the "pwdInfo" JSON text into a LockPasswordInfo by matching field names, then passes
     * it to the manager with an OperatePwdCallback. That callback sends stage reports, a final
     * success or an error.
     */
    public void jsmethod_writePassword2Lock(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        String pwdInfo = moduleContext.optString("pwdInfo");
        Log.e("ydble","start writePassword2Lock, params is:" + uuid);
        // Only the arrival of pwdInfo is logged, not its contents. The uuid is the only argument
        // this method writes to logcat.
        Log.e("ydble","pwdInfo received");
        Gson gson = new Gson();
        // Gson fills only the fields whose JSON names match LockPasswordInfo. Keys in the script's
        // object that match no field are ignored, and fields with no matching key keep their
        // default values.
        LockPasswordInfo lockPasswordInfo = gson.fromJson(pwdInfo,LockPasswordInfo.class);
        YDBleManager.getInstance().writePassword2Lock(getContext(), uuid, lockPasswordInfo, new YDBleCallback.OperatePwdCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","writePassword2Lock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","writePassword2Lock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }

            @Override
            public void onStage(int stageCode, String stageMsg) {
                Log.e("ydble","writePassword2Lock stage");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",stageCode);
                    ret.put("stageMsg",stageMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,false);
            }
        });
    }

    /**
     * 删除密码
     */
    public void jsmethod_delPasswordOfLock(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        // pwdId and force are read from the script as an int and a boolean and go to the manager
        // together with the uuid. Only the uuid appears in the log line below.
        int pwdId = moduleContext.optInt("pwdId");
        // The JS key is "force", and its value is passed to the manager's force flag.
        boolean force = moduleContext.optBoolean("force");
        Log.e("ydble","start delPasswordOfLock, params is:" + uuid);
        // Replies follow the OperatePwdCallback pattern of writePassword2Lock: stage reports
        // flagged false, then either {errcode:0} flagged true or the split errcode/errMsg error
        // pair.
        YDBleManager.getInstance().delPasswordOfLock(getContext(), uuid, pwdId, force, new YDBleCallback.OperatePwdCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","delPasswordOfLock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","delPasswordOfLock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }

            @Override
            public void onStage(int stageCode, String stageMsg) {
                Log.e("ydble","delPasswordOfLock stage");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",stageCode);
                    ret.put("stageMsg",stageMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,false);
            }
        });
    }

    /**
     * 上传智能锁中的密码到服务器
     */
    public void jsmethod_updatePasswords2Server(final UZModuleContext moduleContext){
        // Takes only the lock "uuid". No password data passes through this method, and a
        // successful reply carries nothing beyond errcode 0.
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start updatePasswords2Server, params is:" + uuid);
        // Stage reports are forwarded with the stage code under errcode and the text under
        // stageMsg, flagged false, as in the other password operations.
        YDBleManager.getInstance().updatePasswords2Server(getContext(), uuid, new YDBleCallback.OperatePwdCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","updatePasswords2Server success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","updatePasswords2Server failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }

            @Override
            public void onStage(int stageCode, String stageMsg) {
                Log.e("ydble","updatePasswords2Server stage");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",stageCode);
                    ret.put("stageMsg",stageMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,false);
            }
        });
    }

    /**
     * 上传开关门记录
     */
    public void jsmethod_uploadOpenDoorHistory2Server(final UZModuleContext moduleContext){
        // Takes only the lock "uuid" and uses a HistoryCallback. Stage reports here put the code
        // under errcode, whereas getOpenDoorHistoryFromServer, using the same callback type, puts
        // it under "stage".
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start uploadOpenDoorHistory2Server, params is:" + uuid);
        YDBleManager.getInstance().uploadOpenDoorHistory2Server(getContext(), uuid, new YDBleCallback.HistoryCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","uploadOpenDoorHistory2Server success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onStage(int stageCode, String stageMsg) {
                Log.e("ydble","uploadOpenDoorHistory2Server stage");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",stageCode);
                    ret.put("stageMsg",stageMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,false);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","uploadOpenDoorHistory2Server failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * 升级固件
     */
    public void jsmethod_updateFirmware(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        // The script key is "path", read into fileName and passed to the manager as the third
        // argument of updateFirmware.
        String fileName = moduleContext.optString("path");
        Log.e("ydble","start updateFirmware, uuid is:" + uuid + " path is:" + fileName);
        YDBleManager.getInstance().updateFirmware(getContext(), uuid, fileName, new YDBleCallback.OtaCallback() {
            @Override
            public void onProgress(int persent) {
                // Progress replies contain only a "stage" field set to the percent value and no
                // errcode. For example, 40 percent arrives as {stage:40} flagged false, and the
                // final success arrives as {errcode:0} flagged true.
                Log.e("ydble","onProgress success, persent is:" + persent);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("stage",persent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,false);
            }

            @Override
            public void onSuccess(Object... params) {
                Log.e("ydble","updateFirmware success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode",0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","updateFirmware failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * 从服务器获取开关门历史记录
     */
    public void jsmethod_getOpenDoorHistoryFromServer(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        // The script's endTime, offset and limit are read into timeStamp, pageIndex and pageSize.
        // The last two reach the manager unchanged, so offset 2 with limit 20 is passed as 2 and
        // 20.
        long timeStamp = moduleContext.optLong("endTime");
        int pageIndex = moduleContext.optInt("offset");
        int pageSize = moduleContext.optInt("limit");

        // the query ends at the passed endTime, or at the current time when none is given
        long ms = timeStamp > 0 ? timeStamp : System.currentTimeMillis();

        // The raw timeStamp is logged, not the resolved ms. With endTime 0 or -5 the log shows 0
        // or -5, while the query itself uses System.currentTimeMillis(); with endTime 1500 both
        // are 1500.
        Log.e("ydble","start getOpenDoorHistoryFromServer, params is:" + uuid + timeStamp + pageIndex + pageSize);
        YDBleManager.getInstance().getOpenDoorHistoryFromServer(getContext(), uuid, ms, pageIndex, pageSize, new YDBleCallback.HistoryCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","getOpenDoorHistoryFromServer success");
                // The first success parameter is cast without a check to a list of
                // OpenDoorHistoryInfo. It is then serialized to a nested JSON array under "list",
                // in the same way as the key list.
                List<OpenDoorHistoryInfo> list = (List<OpenDoorHistoryInfo>) objects[0];
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                    ret.put("list", new JSONArray(new Gson().toJson(list)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","getOpenDoorHistoryFromServer failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }

            @Override
            public void onStage(int stageCode, String stageMsg) {
                Log.e("ydble","getOpenDoorHistoryFromServer stage");
                JSONObject ret = new JSONObject();
                try {
                    // Stage reports in this method carry the code under "stage" rather than
                    // errcode. Script handlers shared with other operations must read this key
                    // separately.
                    ret.put("stage",stageCode);
                    ret.put("stageMsg",stageMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,false);
            }
        });
    }

    /**
     * 获取锁的当前电量
     */
    public void jsmethod_getBatteryInfo(final UZModuleContext moduleContext){
        // The manager supplies two success parameters, an int code and a battery string. Only the
        // string reaches the script, as {info: battery} flagged true. Unlike every other success
        // reply in this class, it has no errcode field.
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start getBatteryInfo, params is:" + uuid);
        YDBleManager.getInstance().getBatteryInfo(getContext(), uuid, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                // Casting the Object to int unboxes it, so objects[0] must be an Integer. The code
                // is read into resultCode, and the reply below is built from objects[1] alone.
                int resultCode = (int)objects[0];
                String battery = (String) objects[1];
                Log.e("ydble","getBatteryInfo success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("info", battery);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","getBatteryInfo failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * Forwards the lock "uuid" to the manager's connectLock with a GeneralCallback. Replies follow
     * the basic pattern: {errcode:0} flagged true, or errcode in ret and errMsg in err.
     */
    public void jsmethod_connectLock(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start connectLock, params is:" + uuid);
        YDBleManager.getInstance().connectLock(getContext(), uuid, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","connectLock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","connectLock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }

    /**
     * Forwards the lock "uuid" to the manager's setLongLinkModel with a GeneralCallback. The
     * success and error replies have the same shape as connectLock's.
     */
    public void jsmethod_setLongLinkModel(final UZModuleContext moduleContext){
        String uuid = moduleContext.optString("uuid");
        Log.e("ydble","start connectLock, params is:" + uuid);
        YDBleManager.getInstance().setLongLinkModel(getContext(), uuid, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                Log.e("ydble","setLongLinkModel success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("ydble","setLongLinkModel failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errCode);
                    err.put("errMsg",errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
            }
        });
    }
}
