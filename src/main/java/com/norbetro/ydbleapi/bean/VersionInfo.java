/*
 * No accessors; the fields show up when DeviceInfo.toString serializes them.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 门锁各部分固件的版本
 */
public class VersionInfo {

    private String app_version;
    private String zigbee_version;
    private String hardware_version;
    private String protocol_version;
}
