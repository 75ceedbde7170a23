/*
 * Another user's key on the lock; only permission can be set, and toString gives the Gson JSON of
 * all fields, the nested permission included.
 */
package com.norbetro.ydbleapi.bean;

import com.google.gson.Gson;

/**
 * 被授权了蓝牙钥匙的用户
 */
public class SlaveUserInfo {

    private String username;
    private String phone;
    private String nickname;
    private int ble_id;         // 该用户的蓝牙钥匙id
    private int used;           // 钥匙在门锁上的状态
    private YDPermission permission;

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
