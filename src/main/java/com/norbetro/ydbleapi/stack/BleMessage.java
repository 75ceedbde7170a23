/*
 * Base of all parsed messages; subclasses add the command fields.
 */
package com.norbetro.ydbleapi.stack;

/**
 * 一条完整的蓝牙消息: 消息类型 (1 ACK, 2 命令), 序号, 结果码 (ACK 的结果, 命令的错误码).
 */
public class BleMessage {
    public int msgType;
    public int seqId;
    public int errorCode;
}
