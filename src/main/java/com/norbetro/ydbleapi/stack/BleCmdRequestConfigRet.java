/*
 * Turns the lock's plain-text config table into strings and two flags, decoding each text entry as
 * UTF-8 through text(). Every key read here must be present. A missing key makes map.get return
 * null, and the constructor then throws NullPointerException.
 */
package com.norbetro.ydbleapi.stack;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** 门锁配置信息 (129, 信息类型 2), 由配置项表 (明文) 读出. */
public class BleCmdRequestConfigRet extends BleCommand {
    public String device_sn;
    public String device_mac;
    public String device_model;
    public String hardware_version;
    public String protocol_version;
    public int has_super;
    public int factory_state;
    public String app_version;
    public String zigbee_version;

    public BleCmdRequestConfigRet(HashMap<Integer, byte[]> map) {
        device_sn = text(map, BleStack.KEY_SN);
        device_mac = text(map, BleStack.KEY_MAC);
        device_model = text(map, BleStack.KEY_MODEL);
        protocol_version = text(map, 46);
        hardware_version = text(map, 51);
        app_version = text(map, 52);
        zigbee_version = text(map, 53);
        // Each flag is the first byte of its entry, read signed, so bytes from 0x80 up become
        // negative ints.
        has_super = map.get(BleStack.KEY_HAS_SUPER)[0];
        factory_state = map.get(BleStack.KEY_FACTORY_STATE)[0];
    }

    private static String text(HashMap<Integer, byte[]> map, int key) {
        return new String(map.get(key), StandardCharsets.UTF_8);
    }
}
