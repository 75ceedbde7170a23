package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the lock vendor's cloud server (stand-in code, not the vendor's): an HTTP server on 127.0.0.1
 * that serves the lock API paths (/appapi/v1/..., /v1/...) and the passport path /check_accesstoken exactly as
 * the SDK's HttpMethod calls them. It keeps users (from cloud-seed.json on the class path), locks, BLE keys,
 * slave users, passwords, door history and connection logs in memory, and sends every secret AES-CBC encrypted
 * with the key that crypt_secret last gave the caller's access token.
 */
public class CloudServer {

    public static final int ERR_PARAM = 5000;
    public static final int ERR_TOKEN = 4001;
    public static final int ERR_LOCK = 5001;
    public static final int ERR_USER = 5002;
    public static final int ERR_PASSWORD = 5003;
    public static final int ERR_BOUND = 5004;
    public static final int ERR_DENIED = 5005;
    public static final int ERR_NO_KEY = 5006;
    public static final int ERR_NO_CRYPT_KEY = 5007;

    private static final String A = "/appapi/v1/";
    private static final String V = "/v1/";
    private static final String HEX = "0123456789abcdef";
    private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String[] VERSION_NAMES = {"app_version", "hardware_version", "zigbee_version", "protocol_version"};

    public static class Lock {
        public String uuid, sn, mac, model, owner, registerState, transSecret, transSecretKey;
        public boolean bound;
        public int battery = -1;
        public long bleSyncTime;
        public List<Integer> bleIds = new ArrayList<>();
        public final JSONObject versions = new JSONObject();
        final List<Key> keys = new ArrayList<>();
        final List<Slave> slaves = new ArrayList<>();
        final Map<Integer, JSONObject> passwords = new LinkedHashMap<>();
        final List<JSONObject> history = new ArrayList<>();
        final List<JSONObject> pendingHistory = new ArrayList<>();
    }

    /** A BLE key of one user on one lock; used 2 = not yet on the lock, 1 = on the lock. */
    public static class Key {
        public int id, used = 2;
        public String user, token, secret, aesCounterPrefix;
        public JSONObject permission;
    }

    public static class Slave {
        public String username, phone, nickname;
        public JSONObject permission;
    }

    private static class User {
        String token, username, phone;
    }

    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, String> mCryptKeys = new HashMap<>();
    private final Map<String, Lock> mLocks = new LinkedHashMap<>();
    private final List<Map<String, String>> mConnectionLogs = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    /** Loads the seed and serves on a free loopback port; returns the base URL "http://127.0.0.1:PORT". */
    public String start() throws IOException, JSONException {
        try (InputStream in = CloudServer.class.getResourceAsStream("/cloud-seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray users = seed.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject o = users.getJSONObject(i);
                User u = new User();
                u.token = o.getString("access_token");
                u.username = o.getString("username");
                u.phone = o.getString("phone");
                mUsers.put(u.token, u);
            }
            JSONArray locks = seed.getJSONArray("locks");
            for (int i = 0; i < locks.length(); i++) {
                JSONObject o = locks.getJSONObject(i);
                Lock l = new Lock();
                l.uuid = o.getString("uuid");
                l.sn = o.getString("sn");
                l.mac = o.getString("mac");
                l.model = o.getString("model");
                mLocks.put(l.uuid, l);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized Lock lock(String uuid) {
        return mLocks.get(uuid);
    }

    public synchronized List<Key> keys(String uuid) {
        return new ArrayList<>(mLocks.get(uuid).keys);
    }

    public synchronized List<Slave> slaves(String uuid) {
        return new ArrayList<>(mLocks.get(uuid).slaves);
    }

    public synchronized List<JSONObject> passwords(String uuid) {
        return new ArrayList<>(mLocks.get(uuid).passwords.values());
    }

    public synchronized List<JSONObject> history(String uuid) {
        return new ArrayList<>(mLocks.get(uuid).history);
    }

    public synchronized List<Map<String, String>> connectionLogs() {
        return new ArrayList<>(mConnectionLogs);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        JSONObject answer;
        try {
            answer = answer(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), p);
        } catch (Refusal r) {
            answer = result(r.code, r.getMessage());
        } catch (JSONException | NumberFormatException e) {
            answer = result(ERR_PARAM, "参数错误");
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] nameValue = pair.split("=", 2);
            into.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject answer(String route, Map<String, String> p) throws JSONException {
        User u = mUsers.get(p.get("access_token"));
        if (u == null) {
            return result(ERR_TOKEN, "access_token无效");
        }
        JSONObject r = result(0, "成功");
        long now = System.currentTimeMillis();
        switch (route) {
            case "GET /check_accesstoken":
                return r.put("username", u.username).put("phone", u.phone);
            case "GET " + A + "crypt_secret": {
                String key = random(ALNUM, 16);
                mCryptKeys.put(u.token, key);
                return r.put("secret", key);
            }
            case "GET " + A + "server_time":
            case "GET " + V + "server_time":
                return r.put("time", now);
            case "GET " + A + "ble/trans_secret": {
                Lock l = lockOf(p);
                if (l.transSecret == null) {
                    return result(0, "门锁尚未注册，没有传输秘钥").put("secret", "");
                }
                return r.put("secret", encrypt(u, l.transSecret));
            }
            case "GET " + A + "ble/dark_bind_state": {
                Lock l = lockOf(p);
                r.put("bind", l.bound);
                return l.bound ? r : r.put("auth_token", encrypt(u, Secrets.darkBindToken(l.mac))).put("time", now);
            }
            case "PUT " + A + "device/gatewayless_lock": {
                Lock l = byMac(p.get("mac"));
                if (l == null) {
                    l = new Lock();
                    String uuid = p.get("uuid");
                    l.uuid = uuid == null || uuid.length() < 10 || mLocks.containsKey(uuid) ? random(HEX, 32) : uuid;
                    l.mac = p.get("mac");
                    mLocks.put(l.uuid, l);
                } else if (l.bound && !u.username.equals(l.owner)) {
                    throw new Refusal(ERR_BOUND, "门锁已被其他用户绑定");
                }
                l.sn = p.get("sn");
                l.model = p.get("model");
                putVersions(l, p);
                l.transSecretKey = random(HEX, 32);
                l.transSecret = Secrets.transSecret(l.transSecretKey, l.uuid);
                return r.put("uuid", l.uuid).put("trans_secret", l.transSecret).put("trans_secret_key", l.transSecretKey);
            }
            case "PUT " + A + "device/gatewayless_lock/register_state": {
                Lock l = lockOf(p);
                l.registerState = p.get("state");
                if ("ok".equals(l.registerState)) {
                    bind(l, u);
                }
                return r;
            }
            case "POST " + V + "gatewaylessbleapi/bind_user_device":
                bind(lockOf(p), u);
                return r;
            case "PUT " + A + "device/battery":
                lockOf(p).battery = Integer.parseInt(p.get("battery"));
                return r;
            case "PUT " + A + "device/lock/versions":
                putVersions(lockOf(p), p);
                return r;
            case "POST " + A + "ble/operations/reset_token": {
                Lock l = lockOf(p);
                JSONObject permission = permissionOf(l, u);
                l.keys.removeIf(k -> k.user.equals(u.username));
                return r.put("token", keyJson(u, l, newKey(l, u.username, permission)));
            }
            case "GET " + A + "ble/token": {
                Lock l = lockOf(p);
                Key k = findKey(l, u.username);
                return r.put("token", keyJson(u, l, k != null ? k : newKey(l, u.username, permissionOf(l, u))));
            }
            case "PUT " + A + "ble/used_state": {
                Key k = findKey(lockOf(p), u.username);
                if (k == null) {
                    throw new Refusal(ERR_NO_KEY, "没有该门锁的蓝牙钥匙");
                }
                k.used = 1;
                return r;
            }
            case "PUT " + A + "ble/user": {
                Lock l = ownedLock(p, u);
                User target = userNamed(p.get("slave_name"));
                JSONObject permission = new JSONObject(p.get("permission"));
                Slave s = slaveOf(l, target.username);
                if (s == null) {
                    s = new Slave();
                    s.username = target.username;
                    s.phone = target.phone;
                    l.slaves.add(s);
                    newKey(l, target.username, permission);
                }
                s.nickname = p.get("slave_nickname");
                s.permission = permission;
                findKey(l, target.username).permission = permission;
                return r;
            }
            case "POST " + A + "relation/operations/unbind_slave": {
                Lock l = ownedLock(p, u);
                Slave s = slaveOf(l, userNamed(p.get("userid")).username);
                if (s == null) {
                    throw new Refusal(ERR_USER, "该用户不是门锁的共享用户");
                }
                l.slaves.remove(s);
                l.keys.removeIf(k -> k.user.equals(s.username));
                return r;
            }
            case "GET " + A + "relation/list": {
                Lock l = lockOf(p);
                JSONArray users = new JSONArray();
                for (Slave s : l.slaves) {
                    JSONObject o = new JSONObject().put("username", s.username).put("phone", s.phone)
                            .put("nickname", s.nickname).put("permission", s.permission);
                    Key k = findKey(l, s.username);
                    if (k != null) {
                        o.put("ble_id", k.id).put("used", k.used);
                    }
                    users.put(o);
                }
                return r.put("ble_synchronize_time", l.bleSyncTime).put("users", users);
            }
            case "GET " + V + "gatewaylessbleapi/synchronize_ble_ids": {
                Lock l = lockOf(p);
                JSONArray ids = new JSONArray(p.get("BLEIDs"));
                l.bleIds = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    l.bleIds.add(ids.getInt(i));
                }
                for (Key k : l.keys) {
                    k.used = l.bleIds.contains(k.id) ? 1 : 2;
                }
                l.bleSyncTime = now;
                return r;
            }
            case "GET " + V + "user_device_info": {
                Lock l = lockOf(p);
                JSONObject device = new JSONObject().put("uuid", l.uuid).put("sn", l.sn).put("mac", l.mac)
                        .put("model", l.model).put("battery", l.battery).put("bind", l.bound).put("owner", l.owner);
                Key k = findKey(l, u.username);
                if (k != null) {
                    device.put("ble_id", k.id).put("used", k.used);
                }
                JSONObject hardware = new JSONObject().put("sn", l.sn).put("model", l.model).put("versions", l.versions);
                return r.put("deviceinfo", device.toString()).put("hardware_info", hardware);
            }
            case "POST " + A + "password/operations/synchronize": {
                Lock l = lockOf(p);
                JSONArray list = new JSONArray(p.get("passwords"));
                for (JSONObject o : l.passwords.values()) {
                    o.put("pwd_state", 0);
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i).put("pwd_state", 1);
                    l.passwords.put(o.getInt("id"), o);
                }
                return r;
            }
            case "POST " + V + "add_password_without_center": {
                Lock l = lockOf(p);
                int id = 1;
                for (int used : l.passwords.keySet()) {
                    id = Math.max(id, used + 1);
                }
                JSONObject permission = new JSONObject().put("status", 1).put("begin", now)
                        .put("end", Long.parseLong(p.get("permission_end")));
                l.passwords.put(id, new JSONObject().put("id", id).put("password", random("0123456789", 6))
                        .put("name", p.get("name")).put("description", p.get("phonenumber")).put("time", now)
                        .put("pwd_state", 0).put("operation", 1).put("operation_stage", 1).put("permission", permission));
                return r;
            }
            case "POST " + V + "delete_password":
                if (lockOf(p).passwords.remove(Integer.parseInt(p.get("id"))) == null) {
                    throw new Refusal(ERR_PASSWORD, "密码不存在");
                }
                return r;
            case "GET " + V + "fetch_passwords": {
                JSONObject passwords = new JSONObject();
                for (JSONObject o : lockOf(p).passwords.values()) {
                    passwords.put(String.valueOf(o.getInt("id")), o);
                }
                return r.put("passwords", passwords);
            }
            case "POST " + A + "history/operations/synchronization_begin": {
                Lock l = lockOf(p);
                l.pendingHistory.clear();
                return r.put("time", latestHistoryTime(l));
            }
            case "POST " + A + "history/operations/synchronize": {
                Lock l = lockOf(p);
                JSONArray events = new JSONArray(p.get("events"));
                for (int i = 0; i < events.length(); i++) {
                    l.pendingHistory.add(events.getJSONObject(i));
                }
                return r;
            }
            case "POST " + A + "history/operations/synchronization_end": {
                Lock l = lockOf(p);
                for (JSONObject e : l.pendingHistory) {
                    if (!hasEvent(l, e)) {
                        l.history.add(e);
                    }
                }
                l.pendingHistory.clear();
                return r;
            }
            case "GET " + V + "get_lock_envents": {
                List<JSONObject> events = new ArrayList<>();
                long end = Long.parseLong(p.get("end"));
                for (JSONObject e : lockOf(p).history) {
                    if (e.getLong("time") <= end) {
                        events.add(e);
                    }
                }
                events.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
                int offset = Integer.parseInt(p.get("offset"));
                int count = Integer.parseInt(p.get("count"));
                int to = count > 0 ? Math.min(events.size(), offset + count) : events.size();
                return r.put("lock_events", new JSONArray(events.subList(Math.min(offset, to), to)).toString());
            }
            case "POST " + A + "bluetooth/connection_log":
                p.remove("access_token");
                mConnectionLogs.add(p);
                return r;
            default:
                return null;
        }
    }

    private static JSONObject result(int errNo, String errMsg) {
        try {
            return new JSONObject().put("ErrNo", errNo).put("ErrMsg", errMsg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Lock lockOf(Map<String, String> p) {
        Lock l = mLocks.get(p.get("uuid"));
        if (l == null) {
            throw new Refusal(ERR_LOCK, "门锁不存在");
        }
        return l;
    }

    private Lock ownedLock(Map<String, String> p, User u) {
        Lock l = lockOf(p);
        if (!u.username.equals(l.owner)) {
            throw new Refusal(ERR_DENIED, "您不是该门锁的管理员");
        }
        return l;
    }

    private Lock byMac(String mac) {
        for (Lock l : mLocks.values()) {
            if (l.mac != null && l.mac.equalsIgnoreCase(mac)) {
                return l;
            }
        }
        return null;
    }

    private static void bind(Lock l, User u) {
        if (l.bound && !u.username.equals(l.owner)) {
            throw new Refusal(ERR_BOUND, "门锁已被其他用户绑定");
        }
        l.bound = true;
        l.owner = u.username;
    }

    private static void putVersions(Lock l, Map<String, String> p) throws JSONException {
        for (String name : VERSION_NAMES) {
            if (p.containsKey(name)) {
                l.versions.put(name, p.get(name));
            }
        }
    }

    private User userNamed(String name) {
        for (User u : mUsers.values()) {
            if (u.phone.equals(name) || u.username.equals(name)) {
                return u;
            }
        }
        throw new Refusal(ERR_USER, "用户不存在");
    }

    private static Slave slaveOf(Lock l, String username) {
        for (Slave s : l.slaves) {
            if (s.username.equals(username)) {
                return s;
            }
        }
        return null;
    }

    /** The owner's key is unlimited; a slave's key carries the permission the owner gave. */
    private static JSONObject permissionOf(Lock l, User u) throws JSONException {
        if (u.username.equals(l.owner)) {
            return new JSONObject().put("status", 1).put("begin", 0).put("end", 0);
        }
        Slave s = slaveOf(l, u.username);
        if (s == null) {
            throw new Refusal(ERR_DENIED, "您没有该门锁的权限");
        }
        return s.permission;
    }

    private static Key findKey(Lock l, String username) {
        for (Key k : l.keys) {
            if (k.user.equals(username)) {
                return k;
            }
        }
        return null;
    }

    private Key newKey(Lock l, String username, JSONObject permission) {
        Key k = new Key();
        k.id = 1;
        for (Key other : l.keys) {
            k.id = Math.max(k.id, other.id + 1);
        }
        k.user = username;
        k.token = random(HEX, 32);
        k.secret = random(HEX, 32);
        k.aesCounterPrefix = random(HEX, 8);
        k.permission = permission;
        l.keys.add(k);
        return k;
    }

    private JSONObject keyJson(User u, Lock l, Key k) throws JSONException {
        return new JSONObject().put("id", k.id).put("uuid", l.uuid).put("token", encrypt(u, k.token))
                .put("secret", encrypt(u, k.secret)).put("aesCounterPrefix", k.aesCounterPrefix).put("used", k.used)
                .put("permission", k.permission).put("permission_begin", k.permission.optLong("begin"))
                .put("permission_end", k.permission.optLong("end"));
    }

    private static long latestHistoryTime(Lock l) {
        long latest = 0;
        for (JSONObject e : l.history) {
            latest = Math.max(latest, e.optLong("time"));
        }
        return latest;
    }

    private static boolean hasEvent(Lock l, JSONObject e) {
        for (JSONObject o : l.history) {
            if (o.optLong("time") == e.optLong("time") && o.optInt("type") == e.optInt("type") && o.optInt("id") == e.optInt("id")) {
                return true;
            }
        }
        return false;
    }

    /** Base64(IV + AES/CBC/PKCS5Padding ciphertext) under the caller's crypt_secret key, as AesUtil.cbcDecrypt reads it. */
    private String encrypt(User u, String text) {
        String key = mCryptKeys.get(u.token);
        if (key == null) {
            throw new Refusal(ERR_NO_CRYPT_KEY, "请先获取加密key");
        }
        byte[] out = new byte[16];
        mRandom.nextBytes(out);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(out));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            out = Arrays.copyOf(out, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out);
    }

    private String random(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(mRandom.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
