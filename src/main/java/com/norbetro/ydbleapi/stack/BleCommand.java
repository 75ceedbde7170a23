/*
 * BleStack.parse sets both fields from the first two body bytes, read unsigned as 0 to 255.
 */
package com.norbetro.ydbleapi.stack;

/**
 * 命令消息. lockInfoType 是命令体的类型字节: 129 应答里是信息类型 (1 写uuid结果, 2 配置信息),
 * 手机发出的命令里是请求类型 (配置请求类型, 设备状态码, 远程服务类型, 开门动作).
 */
public class BleCommand extends BleMessage {
    public int cmdid;
    public int lockInfoType;
}
