/*
 * Frames outgoing commands and ACKs, and parses incoming packets into BleMessage objects.
 * constructCommand lays out the body, and frame() adds the header and CRC. encrypted() and
 * constructUnlock run the config table through StackL2 before framing. parse keeps an unfinished
 * message in the static mBuffer until its declared length has arrived. It then checks the CRC and
 * picks the subclass by command number. The sequence counter and the reassembly buffer are static,
 * so all callers share them.
 */
package com.norbetro.ydbleapi.stack;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 手机与门锁之间的蓝牙协议 (第一层: 消息的组包和拆包). 两端用同一套格式.
 *
 * 消息 = 头 8 字节 + 消息体. 头: 0xA5, 消息类型 (1 ACK, 2 命令), 消息体长度 (2字节),
 * CRC16 (CCITT, 算除这两个字节外的整条消息), 序号 (2字节). 整数都是大端.
 * ACK 的消息体: 结果 (0 成功), 序号与被确认的命令相同.
 * 命令的消息体: 命令号, 类型, 错误码, 时间戳 (4字节, 秒), 数据. 数据是配置项表 (StackL2),
 * 除配置请求、写 uuid、取 uuid 和校验 token 外都用传输密钥加密 (计数前缀为 uuid 第 10 位起);
 * 开锁命令用钥匙的 AES secret 加密 (计数前缀为钥匙的 aesCounterPrefix), 内含钥匙的 token.
 * 超过 20 字节的消息分成多个包发送, parse 把收到的包拼成完整消息.
 */
public class BleStack {

    // 手机发给门锁的命令
    public static final int CMD_REQUEST_CONFIG = 1;
    public static final int CMD_SEND_UUID = 2;
    public static final int CMD_GET_UUID = 3;
    public static final int CMD_SET_DEVICE_STATUS = 6;
    public static final int CMD_UNLOCK = 7;
    public static final int CMD_REMOTE_SERVICE = 11;
    public static final int CMD_REMOTE_RSP = 12;
    public static final int CMD_UTC_TIME = 17;
    // 门锁发给手机的命令
    public static final int CMD_UNLOCK_RET = 4;
    public static final int CMD_UUID_RET = 5;
    public static final int CMD_LOCK_INFO = 129;
    public static final int CMD_POST_DEVICE_DATA = 134;
    public static final int CMD_REMOTE_SERVICE_REQ = 139;
    public static final int CMD_ENCRYPT_RET = 145;
    public static final int CMD_SIGN_ERROR = 161;

    // 远程服务 (CMD_REMOTE_SERVICE) 的类型
    public static final int REMOTE_ADD_KEY = 1;
    public static final int REMOTE_ADD_PWD = 2;
    public static final int REMOTE_DEL_PWD = 3;
    public static final int REMOTE_SYNC_KEY_IDS = 4;

    // 配置项的键 (其余的键见 YDBleManager: 16 电量, 47 版本, 68 密码id, 71 密码, 113 开门记录, 128 时间 ...)
    public static final int KEY_SN = 1;
    public static final int KEY_MAC = 2;
    public static final int KEY_MODEL = 3;
    public static final int KEY_HAS_SUPER = 4;
    public static final int KEY_FACTORY_STATE = 5;
    public static final int KEY_UUID = 6;
    public static final int KEY_TRANS_KEY = 7;
    public static final int KEY_TOKEN = 8;
    public static final int KEY_RSSI = 9;
    public static final int KEY_KEY_ID = 10;
    public static final int KEY_AES_SECRET = 11;
    public static final int KEY_COUNTER_PREFIX = 12;
    public static final int KEY_UTC_TIME = 129;
    public static final int KEY_CMD_ID = 130;
    public static final int KEY_RESULT = 131;

    private static final byte MAGIC = (byte) 0xA5;
    private static final int HEAD_LEN = 8;

    /** 尚未收完的消息 */
    public static byte[] mBuffer;
    private static int sSeqId = 0;

    /**
     * 收到一个包. 消息收完整时返回它, 否则 (或不是有效的消息时) 返回 null.
     */
    public static BleMessage parse(byte[] data) {
        byte[] buf = data;
        // A waiting partial message is put in front of the new packet; a 26-byte frame sent as
        // packets of 20 and 6 bytes is held after the first call and completed on the second.
        if (mBuffer != null) {
            buf = Arrays.copyOf(mBuffer, mBuffer.length + data.length);
            System.arraycopy(data, 0, buf, mBuffer.length, data.length);
        }
        // Clearing first means every early return below drops the bytes, except the path for a
        // still-short frame, which stores them again.
        mBuffer = null;
        if (buf.length == 0 || buf[0] != MAGIC) {
            return null;
        }
        // The header-length test comes first, so the length bytes are never read from an array
        // shorter than the header.
        if (buf.length < HEAD_LEN || buf.length < HEAD_LEN + BytesUtilsBE.getShort(buf[2], buf[3])) {
            // The whole buffer, header-only fragments included, waits here for the next packet.
            mBuffer = buf;
            return null;
        }
        // Only the declared length is taken; any bytes after it in buf are not kept.
        byte[] frame = Arrays.copyOf(buf, HEAD_LEN + BytesUtilsBE.getShort(buf[2], buf[3]));
        // A frame whose stored CRC disagrees is dropped, and because mBuffer was already cleared,
        // its bytes are gone.
        if (crc16(frame) != BytesUtilsBE.getShort(frame[4], frame[5])) {
            return null;
        }
        int seqId = BytesUtilsBE.getShort(frame[6], frame[7]);
        // An ACK's result is its first body byte, which constructAck writes as 0 for success.
        if (frame[1] == 1) {
            BleMessage ack = new BleMessage();
            ack.msgType = 1;
            ack.seqId = seqId;
            ack.errorCode = frame[HEAD_LEN];
            return ack;
        }
        // ByteBuffer's default big-endian order matches the header, and the masks keep bytes 128
        // to 255 and timestamps past 2^31 positive.
        ByteBuffer body = ByteBuffer.wrap(frame, HEAD_LEN, frame.length - HEAD_LEN);
        int cmdid = body.get() & 0xFF;
        int type = body.get() & 0xFF;
        int errorCode = body.get() & 0xFF;
        long timeStamp = body.getInt() & 0xFFFFFFFFL;
        byte[] payload = new byte[body.remaining()];
        body.get(payload);

        BleCommand cmd;
        switch (cmdid) {
            case CMD_UNLOCK_RET:
                cmd = new BleCmdUnlockRet();
                break;
            case CMD_UUID_RET:
                BleCmdUuidRet uuidRet = new BleCmdUuidRet();
                uuidRet.uuid = new String(payload, StandardCharsets.UTF_8);
                cmd = uuidRet;
                break;
            case CMD_LOCK_INFO:
                // Type 2 carries the plain config table, parsed at once; any other type yields a
                // BleCmdSendUuidRet with only the header fields set.
                cmd = type == 2 ? new BleCmdRequestConfigRet(StackL2.parseMap(payload)) : new BleCmdSendUuidRet();
                break;
            case CMD_SIGN_ERROR:
                cmd = new BleCmdSignErrorRet();
                break;
            default:
                // 139, 145, 134 和手机发出的命令都带时间戳和 (加密的) 数据
                BleCmdEncryptRet encryptRet = cmdid == CMD_POST_DEVICE_DATA ? new BleCmdPostDeviceRet() : new BleCmdEncryptRet();
                encryptRet.timeStamp = timeStamp;
                encryptRet.encryptData = payload;
                cmd = encryptRet;
                break;
        }
        cmd.msgType = frame[1];
        cmd.seqId = seqId;
        cmd.cmdid = cmdid;
        cmd.lockInfoType = type;
        cmd.errorCode = errorCode;
        return cmd;
    }

    /**
     * Reuses the sequence number of the command being acknowledged instead of advancing sSeqId;
     * the body is one byte, 0 when ok and 1 otherwise.
     */
    public static byte[] constructAck(int seqId, boolean ok) {
        return frame(1, seqId, new byte[]{(byte) (ok ? 0 : 1)});
    }

    /** 一条命令, 用新的序号. */
    public static byte[] constructCommand(int cmdid, int type, int errorCode, long timeStamp, byte[] data) {
        // Seven fixed body bytes: three one-byte fields and a four-byte timestamp; the casts keep
        // only the low bits, so cmdid 0x181 is sent as 0x81.
        byte[] body = ByteBuffer.allocate(7 + data.length).put((byte) cmdid).put((byte) type).put((byte) errorCode)
                .putInt((int) timeStamp).put(data).array();
        // Numbers run from 1 to 32767 and then wrap to 1, never 0: the first command gets 1, and
        // after 32767 comes 1 again.
        sSeqId = sSeqId % 0x7FFF + 1;
        return frame(2, sSeqId, body);
    }

    public static byte[] constructGetUuid() {
        return constructCommand(CMD_GET_UUID, 0, 0, now(), new byte[0]);
    }

    public static byte[] constructRequestConfig(int type) {
        return constructCommand(CMD_REQUEST_CONFIG, type, 0, now(), new byte[0]);
    }

    /**
     * Entries 6 and 7 carry the uuid and the transfer key as UTF-8 text, without encryption.
     */
    public static byte[] constructSendUuid(String uuid, String key) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        map.put(KEY_UUID, uuid.getBytes(StandardCharsets.UTF_8));
        map.put(KEY_TRANS_KEY, key.getBytes(StandardCharsets.UTF_8));
        return constructCommand(CMD_SEND_UUID, 0, 0, now(), StackL2.buildMap(map));
    }

    public static byte[] constructCheckToken(int cmdid, HashMap<Integer, byte[]> options) {
        return constructCommand(cmdid, 0, 0, now(), StackL2.buildMap(options));
    }

    public static byte[] constructGetUtcTime(String uuid, String transKey, long time) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        // The time goes as 8 big-endian bytes, while the header timestamp is 4 bytes of seconds;
        // its unit is whatever the caller passes.
        map.put(KEY_UTC_TIME, ByteBuffer.allocate(8).putLong(time).array());
        return encrypted(CMD_UTC_TIME, 0, map, uuid, transKey);
    }

    public static byte[] constructSetDeviceStatus(String uuid, String transKey, int status, HashMap<Integer, byte[]> options) {
        return encrypted(CMD_SET_DEVICE_STATUS, status, options, uuid, transKey);
    }

    public static byte[] constructBLEAddService(BleKeyInfo key, String uuid, String transKey) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        // The key id goes as a one-element id list, and token, secret and counter prefix as UTF-8
        // text, all under the transfer key, so the lock gets what constructUnlock later encrypts
        // with.
        map.put(KEY_KEY_ID, StackL2.buildIdList(Collections.singletonList(key.getId())));
        map.put(KEY_TOKEN, key.getToken().getBytes(StandardCharsets.UTF_8));
        map.put(KEY_AES_SECRET, key.getAesSecret().getBytes(StandardCharsets.UTF_8));
        map.put(KEY_COUNTER_PREFIX, key.getAesCounterPrefix().getBytes(StandardCharsets.UTF_8));
        return encrypted(CMD_REMOTE_SERVICE, REMOTE_ADD_KEY, map, uuid, transKey);
    }

    public static byte[] constructRemoteRsp(String uuid, String transKey, int cmdId, int result) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        // cmdId goes as 4 big-endian bytes and result as one byte, so only its low 8 bits are
        // sent.
        map.put(KEY_CMD_ID, ByteBuffer.allocate(4).putInt(cmdId).array());
        map.put(KEY_RESULT, new byte[]{(byte) result});
        return encrypted(CMD_REMOTE_RSP, 0, map, uuid, transKey);
    }

    public static byte[] constructSyncBleKeyIdListService(List<Integer> ids, String uuid, String transKey) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        map.put(164, StackL2.buildIdList(ids));
        return encrypted(CMD_REMOTE_SERVICE, REMOTE_SYNC_KEY_IDS, map, uuid, transKey);
    }

    public static byte[] constructPwdDeleteService(int pwdId, String uuid, String transKey) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        // Delete takes a one-element list under entry 68, in the same id-list form used for key
        // ids.
        map.put(68, StackL2.buildIdList(Collections.singletonList(pwdId)));
        return encrypted(CMD_REMOTE_SERVICE, REMOTE_DEL_PWD, map, uuid, transKey);
    }

    public static byte[] constructOwnerPwdAddService(LockPasswordInfo pwd, String uuid, String transKey) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        map.put(71, StackL2.buildPwdList(Collections.singletonList(pwd)));
        return encrypted(CMD_REMOTE_SERVICE, REMOTE_ADD_PWD, map, uuid, transKey);
    }

    /**
     * 开锁命令: 用钥匙的 AES secret 和计数前缀加密 token, 门锁用它保存的钥匙验证.
     *
     * @return 钥匙缺 token、secret 或计数前缀时为 null
     */
    public static byte[] constructUnlock(BleKeyInfo bleKey, int rssi, int actionType) {
        // A missing piece returns null before constructCommand runs, so no sequence number is used
        // up, and callers must check for null.
        if (bleKey == null || isEmpty(bleKey.getToken()) || isEmpty(bleKey.getAesSecret())
                || isEmpty(bleKey.getAesCounterPrefix())) {
            return null;
        }
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        map.put(KEY_TOKEN, bleKey.getToken().getBytes(StandardCharsets.UTF_8));
        // rssi is cut to 16 bits big-endian, so -60 becomes the bytes FF C4.
        map.put(KEY_RSSI, ByteBuffer.allocate(2).putShort((short) rssi).array());
        // The timestamp is read once, so the header and the encryption cannot get different
        // seconds across a second boundary.
        long timeStamp = now();
        return constructCommand(CMD_UNLOCK, actionType, 0, timeStamp,
                StackL2.encryptData(map, bleKey.getAesCounterPrefix(), timeStamp, bleKey.getAesSecret()));
    }

    private static byte[] encrypted(int cmdid, int type, HashMap<Integer, byte[]> map, String uuid, String transKey) {
        long timeStamp = now();
        // The uuid from index 10 on is the counter prefix, so a uuid shorter than 10 characters
        // throws StringIndexOutOfBoundsException; a 32-character uuid gives a 22-character prefix.
        return constructCommand(cmdid, type, 0, timeStamp, StackL2.encryptData(map, uuid.substring(10), timeStamp, transKey));
    }

    private static byte[] frame(int msgType, int seqId, byte[] body) {
        // The CRC field starts as zero and is patched into bytes 4 and 5, high byte first, after
        // crc16 runs; crc16 skips those bytes, so the placeholder never affects the result.
        byte[] frame = ByteBuffer.allocate(HEAD_LEN + body.length).put(MAGIC).put((byte) msgType)
                .putShort((short) body.length).putShort((short) 0).putShort((short) seqId).put(body).array();
        int crc = crc16(frame);
        frame[4] = (byte) (crc >> 8);
        frame[5] = (byte) crc;
        return frame;
    }

    /** CRC16-CCITT (0x1021, 初值 0xFFFF), 不算校验字段本身 (第 4、5 字节) */
    private static int crc16(byte[] frame) {
        // Bytes are processed most significant bit first with no final XOR; parse and frame share
        // this routine, so both directions agree.
        int crc = 0xFFFF;
        for (int i = 0; i < frame.length; i++) {
            if (i == 4 || i == 5) {
                continue;
            }
            crc ^= (frame[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Left shifts in an int push bits above bit 15, so masking after each byte keeps crc
            // at 16 bits.
            crc &= 0xFFFF;
        }
        return crc;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
