/*
 * Mutable password record with one getter and setter per field; DeviceInfoManager stores lists of
 * these as JSON per lock uuid and uses id as the identity when it replaces an entry.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 门锁密码。Gson按字段名和服务器、本地文件交换数据
 */
public class LockPasswordInfo implements Serializable {

    /**
     * DeviceInfoManager.addPwd matches on this id, so adding a password whose id is already in a
     * lock's list replaces the older entry.
     */
    private int id;
    private int is_default;
    private int status;
    private String description;
    /**
     * The field is named time, so the JSON key is "time" even though the accessors are
     * getCreateTime and setCreateTime; renaming the field changes the stored and exchanged data.
     */
    private long time;              // 创建时间，毫秒
    private String name;
    private int pwd_state;
    private int operation_stage;
    private int operation;
    private int notify;
    private int permission_state;
    /**
     * Serialized as a nested object; YDPermission is Serializable, so it travels with this object
     * through Java serialization as well.
     */
    private YDPermission permission;
    /**
     * Held as plain text, so it appears as plain text in the JSON that DeviceInfoManager writes.
     */
    private String password;        // 密码本身，数字串

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIs_default() {
        return is_default;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreateTime() {
        return time;
    }

    public void setCreateTime(long time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPwd_state() {
        return pwd_state;
    }

    public void setPwd_state(int pwd_state) {
        this.pwd_state = pwd_state;
    }

    public int getOperation_stage() {
        return operation_stage;
    }

    public void setOperation_stage(int operation_stage) {
        this.operation_stage = operation_stage;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public int getNotify() {
        return notify;
    }

    public void setNotify(int notify) {
        this.notify = notify;
    }

    public int getPermission_state() {
        return permission_state;
    }

    public void setPermission_state(int permission_state) {
        this.permission_state = permission_state;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
