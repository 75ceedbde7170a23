/*
 * BleStack.parse fills both fields straight from the frame, with the payload still encrypted.
 */
package com.norbetro.ydbleapi.stack;

/** 带时间戳和加密数据的命令 (139, 145, 以及手机发给门锁的命令), 用 StackL2.decryptData 解密. */
public class BleCmdEncryptRet extends BleCommand {
    public long timeStamp;
    public byte[] encryptData;
}
