/*
 * One unlock event; DeviceInfoManager keeps per-lock lists of these sorted newest first, and
 * toString gives the Gson JSON of all four fields.
 */
package com.norbetro.ydbleapi.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 一条开门记录
 */
public class OpenDoorHistoryInfo implements Serializable {

    /**
     * The history sort compares this field with Long.compare, and Collections.sort is stable, so
     * events with equal times keep their relative order.
     */
    private long time;      // 开门时间，毫秒
    private int type;       // 开门方式：1密码 2蓝牙钥匙 3指纹 4门卡 5机械钥匙
    private int id;         // 密码或钥匙的id
    private String name;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
