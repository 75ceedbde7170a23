/*
 * BleStack.parse decodes the whole command payload as UTF-8 into uuid.
 */
package com.norbetro.ydbleapi.stack;

/** 门锁返回的 uuid (5), 未配置的门锁返回空串. */
public class BleCmdUuidRet extends BleCommand {
    public String uuid;
}
