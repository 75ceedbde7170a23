/*
 * Persists per-lock data in app-private files through FileUtils. Each file holds a map from lock
 * uuid to a Gson string. Lists are stored whole: addPwd reads a lock's list, replaces by id and
 * rewrites it. History is sorted before it is saved, so readers get it newest first. Instances
 * share nothing but the files, since every call goes back to them.
 */
package com.norbetro.ydbleapi.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 本地设备信息：门锁地址、蓝牙钥匙、密码和开门记录，保存在应用私有文件中（FileUtils），
 * 每个文件是一个以门锁uuid为key、Gson文本为value的HashMap。不做内存缓存，每次都读写文件。
 */
public class DeviceInfoManager {

    private static final String FILE_PWD_DATA = "password.data";
    private static final String FILE_HISTORY_DATA = "history.data";

    private Context mContext;
    private Gson mGson = new Gson();

    private DeviceInfoManager(Context context) {
        mContext = context;
    }

    /**
     * Each call makes a fresh instance tied to the given Context; that works because no state is
     * kept outside the files.
     */
    public static DeviceInfoManager getInstance(Context context) {
        return new DeviceInfoManager(context);
    }

    /**
     * 匹配过的门锁地址，由YDBleManager写在 phone + "_uuid_addr" 中；未匹配过返回null
     */
    public String getAddressByUuid(String uuid, String phone) {
        // The file name includes the phone, so each phone number has its own uuid-to-address map;
        // phone "P" reads "P_uuid_addr".
        return FileUtils.syncHashMapFromFile(mContext, phone + "_uuid_addr").get(uuid);
    }

    public BleKeyInfo getBleKey(String uuid) {
        // A lock with no saved key gives a null string, and Gson.fromJson of null returns null,
        // which getLockerInfo relies on.
        return mGson.fromJson(read(Constants.FILE_BLEKEY_DATA, uuid), BleKeyInfo.class);
    }

    /**
     * 按钥匙的uuid保存，替换该门锁原有的钥匙
     */
    public void addBleKey(BleKeyInfo key) {
        // The entry key comes from the key object itself, so a lock holds at most one key, and
        // saving overwrites the old JSON.
        write(Constants.FILE_BLEKEY_DATA, key.getUuid(), mGson.toJson(key));
    }

    /**
     * 加入门锁的密码列表，替换id相同的密码
     */
    public void addPwd(String uuid, LockPasswordInfo pwd) {
        ArrayList<LockPasswordInfo> list = syncPwdFromFile(uuid);
        // Only the first entry with a matching id is removed, and the new one goes to the end, so
        // ids [3,5,7] plus a new 5 become [3,7,5].
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == pwd.getId()) {
                list.remove(i);
                break;
            }
        }
        list.add(pwd);
        write(FILE_PWD_DATA, uuid, mGson.toJson(list));
    }

    public ArrayList<LockPasswordInfo> syncPwdFromFile(String uuid) {
        ArrayList<LockPasswordInfo> list = mGson.fromJson(read(FILE_PWD_DATA, uuid),
                new TypeToken<ArrayList<LockPasswordInfo>>() {
                }.getType());
        // Both a missing entry and the stored text "null" end as a new empty list, so callers
        // never receive null.
        return list == null ? new ArrayList<LockPasswordInfo>() : list;
    }

    /**
     * @return 门锁的开门记录，最新的在前；没有时为空列表
     */
    public ArrayList<OpenDoorHistoryInfo> syncHistoryFromFile(String uuid) {
        ArrayList<OpenDoorHistoryInfo> list = mGson.fromJson(read(FILE_HISTORY_DATA, uuid),
                new TypeToken<ArrayList<OpenDoorHistoryInfo>>() {
                }.getType());
        return list == null ? new ArrayList<OpenDoorHistoryInfo>() : list;
    }

    /**
     * 保存门锁的开门记录，按时间从新到旧排列
     */
    public void syncHistoryToFile(ArrayList<OpenDoorHistoryInfo> list, String uuid) {
        // Sorting a copy leaves the caller's list as it was; swapping a and b in the comparator
        // gives descending time, and Long.compare avoids the overflow that subtracting two long
        // times could cause.
        ArrayList<OpenDoorHistoryInfo> sorted = new ArrayList<OpenDoorHistoryInfo>(list);
        Collections.sort(sorted, new Comparator<OpenDoorHistoryInfo>() {
            @Override
            public int compare(OpenDoorHistoryInfo a, OpenDoorHistoryInfo b) {
                return Long.compare(b.getTime(), a.getTime());
            }
        });
        write(FILE_HISTORY_DATA, uuid, mGson.toJson(sorted));
    }

    /**
     * 本地已知的门锁信息：mac为保存的蓝牙钥匙里的门锁地址；没有钥匙时返回null
     */
    public LockerInfo getLockerInfo(String uuid) {
        BleKeyInfo key = getBleKey(uuid);
        if (key == null) {
            return null;
        }
        // Only mac is filled; every other LockerInfo field stays null or 0.
        LockerInfo info = new LockerInfo();
        info.setMac(key.getAddress());
        return info;
    }

    private String read(String fileName, String uuid) {
        return FileUtils.syncHashMapFromFile(mContext, fileName).get(uuid);
    }

    private void write(String fileName, String uuid, String json) {
        // Read-modify-write of the whole file: entries for other uuids are kept, and this uuid's
        // entry is added or replaced.
        HashMap<String, String> map = FileUtils.syncHashMapFromFile(mContext, fileName);
        map.put(uuid, json);
        FileUtils.syncHashMapToFile(mContext, map, fileName);
    }
}
