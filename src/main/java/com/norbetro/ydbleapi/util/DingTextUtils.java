package com.norbetro.ydbleapi.util;

import com.norbetro.ydbleapi.stack.BytesUtilsBE;

/**
 * 文本工具
 */
public class DingTextUtils {

    /** 小写十六进制，无分隔 */
    public static String convertToHexString(byte[] data) {
        return BytesUtilsBE.bytes2HexString(data);
    }
}
