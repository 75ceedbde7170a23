package com.norbetro.ydbleapi.stack;

/** 写入 uuid 的结果 (129, 信息类型 1), errorCode 0 表示成功. */
public class BleCmdSendUuidRet extends BleCommand {
}
