package com.norbetro.ydbleapi.bean;

/**
 * 待发送给门锁的一条命令（删除密码列表的元素类型）
 */
public class CommandDataInfo {
}
