package com.norbetro.ydbleapi.stack;

import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.YDPermission;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 协议第二层: 命令数据里的配置项表和列表.
 *
 * 配置项表: 每项为 键(1字节) + 长度(2字节) + 值. 加密的表: 随机 IV(12字节) + AES-128/GCM 密文(含16字节校验),
 * 密钥取 SHA-256(密钥串的 UTF-8) 的前 16 字节, 计数前缀 (uuid 第 10 位起) 和时间戳 (4字节, 秒) 作附加认证数据,
 * 所以密钥、前缀或时间戳不对时 decryptData 返回 null.
 * 列表: id 列表每个 id 2字节; 密码每条 id(2) 权限状态(1) 开始(8) 结束(8) 密码长度(1) 密码数字;
 * 开门记录每条 时间(4字节, 秒) 方式(1) id(2).
 */
public class StackL2 {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] buildMap(Map<Integer, byte[]> map) {
        int size = 0;
        for (byte[] value : map.values()) {
            size += 3 + value.length;
        }
        ByteBuffer buf = ByteBuffer.allocate(size);
        for (Map.Entry<Integer, byte[]> entry : map.entrySet()) {
            buf.put(entry.getKey().byteValue()).putShort((short) entry.getValue().length).put(entry.getValue());
        }
        return buf.array();
    }

    public static HashMap<Integer, byte[]> parseMap(byte[] data) {
        HashMap<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        ByteBuffer buf = ByteBuffer.wrap(data);
        while (buf.hasRemaining()) {
            int key = buf.get() & 0xFF;
            byte[] value = new byte[buf.getShort() & 0xFFFF];
            buf.get(value);
            map.put(key, value);
        }
        return map;
    }

    public static byte[] encryptData(Map<Integer, byte[]> map, String counterPrefix, long timeStamp, String transKey) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv, counterPrefix, timeStamp, transKey).doFinal(buildMap(map));
            return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return 解密后的配置项表; 密钥、前缀或时间戳不对, 或数据被改过时为 null
     */
    public static HashMap<Integer, byte[]> decryptData(byte[] data, String counterPrefix, long timeStamp, String transKey) {
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12), counterPrefix, timeStamp, transKey);
            return parseMap(cipher.doFinal(data, 12, data.length - 12));
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] iv, String counterPrefix, long timeStamp, String transKey) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(transKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(counterPrefix.getBytes(StandardCharsets.UTF_8));
        cipher.updateAAD(ByteBuffer.allocate(4).putInt((int) timeStamp).array());
        return cipher;
    }

    public static byte[] buildIdList(Collection<Integer> ids) {
        ByteBuffer buf = ByteBuffer.allocate(2 * ids.size());
        for (int id : ids) {
            buf.putShort((short) id);
        }
        return buf.array();
    }

    public static ArrayList<Integer> parsePwdIdList(byte[] data) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i + 1 < data.length; i += 2) {
            ids.add(BytesUtilsBE.getShort(data[i], data[i + 1]));
        }
        return ids;
    }

    public static byte[] buildPwdList(Collection<LockPasswordInfo> pwds) {
        int size = 0;
        for (LockPasswordInfo pwd : pwds) {
            size += 20 + pwd.getPassword().length();
        }
        ByteBuffer buf = ByteBuffer.allocate(size);
        for (LockPasswordInfo pwd : pwds) {
            YDPermission permission = pwd.getPermission();
            byte[] digits = pwd.getPassword().getBytes(StandardCharsets.US_ASCII);
            buf.putShort((short) pwd.getId()).put((byte) permission.getStatus())
                    .putLong(permission.getBegin()).putLong(permission.getEnd())
                    .put((byte) digits.length).put(digits);
        }
        return buf.array();
    }

    public static ArrayList<LockPasswordInfo> parsePwdList(byte[] data) {
        ArrayList<LockPasswordInfo> pwds = new ArrayList<LockPasswordInfo>();
        ByteBuffer buf = ByteBuffer.wrap(data);
        while (buf.hasRemaining()) {
            LockPasswordInfo pwd = new LockPasswordInfo();
            YDPermission permission = new YDPermission();
            pwd.setId(buf.getShort() & 0xFFFF);
            permission.setStatus(buf.get());
            permission.setBegin(buf.getLong());
            permission.setEnd(buf.getLong());
            byte[] digits = new byte[buf.get() & 0xFF];
            buf.get(digits);
            pwd.setPassword(new String(digits, StandardCharsets.US_ASCII));
            pwd.setPermission(permission);
            pwds.add(pwd);
        }
        return pwds;
    }

    public static byte[] buildHistoryList(List<OpenDoorHistoryInfo> records) {
        ByteBuffer buf = ByteBuffer.allocate(7 * records.size());
        for (OpenDoorHistoryInfo record : records) {
            buf.putInt((int) (record.getTime() / 1000)).put((byte) record.getType()).putShort((short) record.getId());
        }
        return buf.array();
    }

    public static ArrayList<OpenDoorHistoryInfo> parseHistoryList2(byte[] data) {
        ArrayList<OpenDoorHistoryInfo> records = new ArrayList<OpenDoorHistoryInfo>();
        ByteBuffer buf = ByteBuffer.wrap(data);
        while (buf.hasRemaining()) {
            OpenDoorHistoryInfo record = new OpenDoorHistoryInfo();
            record.setTime((buf.getInt() & 0xFFFFFFFFL) * 1000);
            record.setType(buf.get());
            record.setId(buf.getShort() & 0xFFFF);
            records.add(record);
        }
        return records;
    }
}
