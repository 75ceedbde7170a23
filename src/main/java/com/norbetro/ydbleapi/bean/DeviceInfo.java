/*
 * Lock record whose toString writes all fields, including the nested HardwareInfo and its
 * VersionInfo, as Gson JSON keyed by field name; only hardware_info can be set.
 */
package com.norbetro.ydbleapi.bean;

import com.google.gson.Gson;

/**
 * 服务器上用户的门锁信息
 */
public class DeviceInfo {

    private String uuid;
    private String sn;
    private String mac;
    private String model;
    private int battery;
    private boolean bind;
    private String owner;
    private int ble_id;         // 当前用户的蓝牙钥匙id
    private int used;
    private HardwareInfo hardware_info;

    public void setHardwareInfo(HardwareInfo hardwareInfo) {
        this.hardware_info = hardwareInfo;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
