/*
 * Every Host first clears the SDK's static state, then builds its Activity and enables Bluetooth
 * LE on the shadow adapter. It starts CloudServer and sets the ydble.server property before the
 * modules are created. Replies from all calls go into the shared replies list, while each call
 * also keeps its own list to decide when it is done. Looper time passes only inside call and turn,
 * so the lock advertises and queued SDK work runs only there. Each test builds one Host and ends
 * with close, which stops the server.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorrobex.alipayplus.UzAliPayPlus;
import com.dorrobex.ydapi.YDBleApi;
import com.google.gson.Gson;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.stack.BleStack;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import standin.CloudServer;
import standin.LockDevice;

/**
 * Does the APICloud host's part on the Robolectric host and no more: gives the phone Bluetooth LE, starts the
 * cloud server stand-in and points the SDK at it, creates the lock stand-in, makes a UZWebView around an
 * Activity and creates the two modules with it. {@link #call} invokes jsmethod_&lt;name&gt; by name with a
 * UZModuleContext of the parameters, as the JavaScript bridge does, and drives the main looper (giving the lock
 * its turns) until the call's final reply. The start and the job tests share it.
 */
public class Host {

    /** One reply as the host receives it: {"call", "success", "ret", "err", "delete"}; delete: the JS callback is released. */
    public final List<JSONObject> replies = new ArrayList<JSONObject>();
    public final Activity activity;
    public final CloudServer server = new CloudServer();
    public final LockDevice lock;
    /** false: the lock is out of the phone's range and answers no scan */
    public boolean lockInRange = true;
    /**
     * Searched by simple class name in call. The YDBleManager singleton is included so that the
     * name "YDBleManager" reaches callManager instead of a jsmethod_ lookup.
     */
    private final Object[] mModules;

    public Host(Map<String, String> secureValues) throws Exception {
        // Must come first, so that YDBleManager.getInstance() in this constructor runs after the
        // instance field has been cleared.
        resetStatics();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The value server.start() returns is published as the ydble.server property before any
        // module is created.
        System.setProperty("ydble.server", server.start());
        lock = new LockDevice(adapter, LockDevice.DEFAULT_ADDRESS);
        UZWebView webView = new UZWebView(activity, secureValues);
        mModules = new Object[]{new YDBleApi(webView), new UzAliPayPlus(webView), YDBleManager.getInstance()};
    }

    /** The SDK keeps singletons and static state; each host starts from a new SDK, as a new app process does. */
    private static void resetStatics() throws Exception {
        for (String name : new String[]{"instance", "mDeviceInfoManger"}) {
            setStatic(YDBleManager.class, name, null);
        }
        // These counters are reset to -1 and mPwdId to 0. DFU listeners registered under an
        // earlier Host are dropped, so they cannot receive this Host's progress.
        for (String name : new String[]{"mSeqIdAddPwd", "mSeqIdDeletePwd", "mSeqIdAddBlekey", "mHistoryNum"}) {
            setStatic(YDBleManager.class, name, -1);
        }
        setStatic(YDBleManager.class, "mPwdId", 0);
        BleStack.mBuffer = null;
        ((List<?>) field(DfuServiceListenerHelper.class, "LISTENERS").get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /**
     * getDeclaredField sees only fields declared by that exact class, private ones included. A
     * missing name throws NoSuchFieldException out of the constructor.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public void close() {
        server.stop();
    }

    /**
     * Calls one method of a module by name and waits until its final reply (an error, or a success that is not a
     * stage or progress report) or until boundMs of looper time pass, then 1 s more. Returns the replies of this call.
     * Module "YDBleManager" runs the SDK's own public calls that no module reaches, as the library's example.
     */
    public List<JSONObject> call(String module, String method, JSONObject params, long boundMs) throws Exception {
        // Marks where this call's replies start in the shared list. The returned slice also holds
        // replies that other, still running calls deliver meanwhile; LockJobsTest relies on this
        // to see a dropped connectLock.
        int first = replies.size();
        List<JSONObject> own = new ArrayList<JSONObject>();
        // Both lists are filled under the replies lock, which finished and the final copy also
        // take. A null err becomes "" because Map.of rejects null values.
        UZModuleContext context = new UZModuleContext(params, (success, ret, err, delete) -> {
            synchronized (replies) {
                own.add(new JSONObject(Map.of("call", method, "success", success, "ret", ret, "err", err == null ? "" : err, "delete", delete)));
                replies.add(own.get(own.size() - 1));
            }
        });
        // Takes the first module whose simple class name equals module. An unknown name throws
        // before anything is invoked.
        Object target = Arrays.stream(mModules).filter(m -> m.getClass().getSimpleName().equals(module)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no module " + module));
        if (target instanceof YDBleManager) {
            callManager((YDBleManager) target, method, params, context);
        } else {
            // A failure inside the module method arrives wrapped in InvocationTargetException,
            // which Start unwraps with getCause.
            target.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(target, context);
        }
        // Polls in 100 ms steps of looper time, so a bound of 60000 allows at most 600 steps. A
        // bound of 0 skips the wait, leaving only the extra second below.
        for (long waited = 0; waited < boundMs && !finished(own); waited += 100) {
            turn(100);
        }
        // the SDK's own follow-up steps (the firmware read 500 ms after an update) finish before the next call
        turn(1000);
        synchronized (replies) {
            // Returns a copy, so callbacks arriving later cannot change a list the caller is
            // iterating.
            return new ArrayList<JSONObject>(replies.subList(first, replies.size()));
        }
    }

    /** One step of the host's loop: the lock, when in range, advertises to running scans, then 100 ms of the main looper pass. */
    public void turn(long ms) throws InterruptedException {
        // ms is rounded up to whole 100 ms steps: turn(150) runs two steps.
        for (long t = 0; t < ms; t += 100) {
            if (lockInRange) {
                lock.advertise();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives threads outside the main looper time to run between
            // looper steps.
            Thread.sleep(5);
        }
    }

    /**
     * A call is finished once any of its replies is an error, or a success whose ret has neither
     * stage nor stageMsg. A success carrying stage 50 keeps the loop waiting.
     */
    private boolean finished(List<JSONObject> own) {
        synchronized (replies) {
            for (JSONObject reply : own) {
                JSONObject ret = reply.optJSONObject("ret");
                if (!reply.optBoolean("success") || !(ret.has("stage") || ret.has("stageMsg"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Maps a method name and its params to the matching YDBleManager call. Missing params arrive
     * through optString, optInt and optLong as "", 0 and 0L, so sendNewPassword without startTime
     * passes 0.
     */
    private void callManager(YDBleManager manager, String method, JSONObject p, UZModuleContext reply) {
        Reply callback = new Reply(reply);
        switch (method) {
            case "getPasswordsFromServer":
                manager.getPasswordsFromServer(activity, p.optString("uuid"), callback);
                break;
            case "sendNewPassword":
                manager.sendNewPassword(activity, p.optString("uuid"), p.optInt("pwdType"), p.optString("name"),
                        p.optString("phoneNum"), p.optLong("startTime"), p.optLong("endTime"), callback);
                break;
            case "getBleKeyFromServer":
                manager.getBleKeyFromServer(activity, p.optString("uuid"), callback);
                break;
            // disconnect takes no callback and never replies, so the call ends only when boundMs
            // runs out.
            case "disconnect":
                manager.disconnect();
                break;
            default:
                throw new IllegalArgumentException("no method " + method);
        }
    }

    /** The SDK's callbacks turned into replies of the same shape as the modules give. */
    private static class Reply implements YDBleCallback.OperatePwdCallback {
        private final UZModuleContext mContext;

        Reply(UZModuleContext context) {
            mContext = context;
        }

        @Override
        public void onSuccess(Object... params) {
            try {
                // The varargs params are serialized with Gson into a JSON array under result, so a
                // single key object becomes result[0]. The last argument true marks the callback
                // as released.
                mContext.success(new JSONObject().put("errcode", 0).put("result", new JSONArray(new Gson().toJson(params))), true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            try {
                // An error is passed with delete false, and finished treats any unsuccessful reply
                // as final.
                mContext.error(new JSONObject().put("errcode", errorCode), new JSONObject().put("errMsg", errorMsg), false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onStage(int stageCode, String stageMsg) {
            try {
                // Passes false so the JS callback stays alive for the final reply. The ret carries
                // stageMsg, which finished treats as not final.
                mContext.success(new JSONObject().put("errcode", stageCode).put("stageMsg", stageMsg), false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
