package com.norbetro.ydbleapi.stack;

/** 设备上报的加密数据 (134). */
public class BleCmdPostDeviceRet extends BleCmdEncryptRet {
}
