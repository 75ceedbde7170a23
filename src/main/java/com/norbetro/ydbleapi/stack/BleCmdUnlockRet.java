package com.norbetro.ydbleapi.stack;

/** 开锁结果 (4): errorCode 0 已开锁, 其他为门锁给出的原因. */
public class BleCmdUnlockRet extends BleCommand {
}
