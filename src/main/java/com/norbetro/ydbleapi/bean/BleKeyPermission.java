/*
 * Carries one status integer; the class itself offers no way to set it.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 蓝牙钥匙的权限状态
 */
public class BleKeyPermission implements Serializable {

    private int status;

    public int getStatus() {
        return status;
    }
}
