/*
 * Battery value from a decrypted report map; the first byte of entry 16 is read unsigned, so 0xFF
 * gives 255.
 */
package com.norbetro.ydbleapi.stack;

import java.util.HashMap;

/** 解密后的上报数据里的电量 (键 16, 百分比). */
public class BleCmdBatteryRet extends BleMessage {
    public int battery;

    public BleCmdBatteryRet(int seqId, HashMap<Integer, byte[]> map) {
        this.seqId = seqId;
        battery = map.get(16)[0] & 0xFF;
    }
}
