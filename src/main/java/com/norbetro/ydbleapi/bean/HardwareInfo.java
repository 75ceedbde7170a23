/*
 * Part nested in DeviceInfo: serial, model and firmware versions, with only versions settable.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 服务器记录的门锁硬件信息
 */
public class HardwareInfo {

    private String sn;
    private String model;
    private VersionInfo versions;

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versions = versionInfo;
    }
}
