package com.norbetro.ydbleapi.stack;

/** 设备报错 (161): errorCode 50 签名错误, 2 锁时间错误, 6 锁已重置. */
public class BleCmdSignErrorRet extends BleCommand {
}
