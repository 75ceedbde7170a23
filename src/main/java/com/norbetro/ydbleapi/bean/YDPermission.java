/*
 * Permission type and validity window, nested in LockPasswordInfo and SlaveUserInfo; toString
 * gives its Gson JSON.
 */
package com.norbetro.ydbleapi.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 钥匙或密码的使用权限：status 权限类型，begin/end 有效期
 */
public class YDPermission implements Serializable {

    private int status;
    /**
     * Nothing here checks that begin is not after end, and an unset permission serializes both as
     * 0.
     */
    private long begin;
    private long end;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
