package com.common.pos.api.util;

/**
 * 十六进制字符串与字节数组转换
 */
public class Utils {

    /**
     * "53353541" gives the bytes 53 35 35 41: two hex digits a byte.
     */
    public static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper case, two digits a byte: the bytes 53 FF give "53FF".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
