/*
 * Serializable holder for one BLE key record: credentials such as token, secret, aesCounterPrefix
 * and transKey, the lock's address and uuid, a validity window with status fields, and
 * per-operation progress. Every field is reached through plain getters and setters with no
 * validation.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * Java serialization of an instance needs BleKeyPermission to be serializable whenever permission
 * is non-null; otherwise writeObject throws NotSerializableException.
 */
public class BleKeyInfo implements Serializable {

	private String token;
	private int id;
	private String secret;
	private String aesCounterPrefix;
	private String address;
	/**
	 * This value is independent of permission_state and permission_status; each is a separate int,
	 * and the class never keeps them in step.
	 */
	private int ble_state;
	private BleKeyPermission permission;
	private String uuid;

	public BleKeyPermission getPermission() {
		return permission;
	}

	public void setPermission(BleKeyPermission permission) {
		this.permission = permission;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	/**
	 * The value is stored in the field secret but is read and written through the AesSecret
	 * accessor names.
	 */
	public String getAesSecret() {
		return this.secret;
	}
	public void setAesSecret(String aesSecret) {
		this.secret = aesSecret;
	}
	public String getAesCounterPrefix() {
		return aesCounterPrefix;
	}
	public void setAesCounterPrefix(String aesCounterPrefix) {
		this.aesCounterPrefix = aesCounterPrefix;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * No setter exists in this class; getPermission_status reads this field only as a fallback
	 * when permission is null.
	 */
	private int permission_status;

	public int getPermission_status() {
		// A non-null permission object takes priority: when permission is set, its getStatus() is
		// returned even if permission_status holds a different value.
		return permission != null ? permission.getStatus() : permission_status;
	}

	
	private int operation;
	
	public int getOperation() {
		return operation;
	}
	public void setOperation(int operation) {
		this.operation = operation;
	}

	private int operation_stage;

	public int getOperation_stage() {
		return operation_stage;
	}
	public void setOperation_stage(int operation_stage) {
		this.operation_stage = operation_stage;
	}

	public int getBle_state() {
		return ble_state;
	}
	public void setBle_state(int ble_state) {
		this.ble_state = ble_state;
	}

	private long permission_end;
	public long getPermission_end() {
		return permission_end;
	}
	public void setPermission_end(long permission_end) {
		this.permission_end = permission_end;
	}
	private long permission_begin;
	public long getPermission_begin() {
		return permission_begin;
	}
	public void setPermission_begin(long permission_begin) {
		this.permission_begin = permission_begin;
	}
	
	
	private int permission_state;
	public int getPermission_state() {
		return permission_state;
	}
	public void setPermission_state(int permission_state) {
		this.permission_state = permission_state;
	}
	private long mtime;//上次操作时间
	public long getMtime() {
		return mtime;
	}
	public void setMtime(long mtime) {
		this.mtime = mtime;
	}
	private int threshold;
	public int getThreshold() {
		return threshold;
	}
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
	private int is_default;
	public int getIs_default() {
		return is_default;
	}
	public void setIs_default(int is_default) {
		this.is_default = is_default;
	}
	private int used;
	public int getUsed() {
		return used;
	}
	public void setUsed(int used) {
		this.used = used;
	}
	private String transKey;//蓝牙传输秘钥
	public String getTransKey() {
		return transKey;
	}
	public void setTransKey(String transKey) {
		this.transKey = transKey;
	}
	
}
