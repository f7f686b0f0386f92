/*
 * Parses a hex string two characters per byte, for example "0aFF" gives {10, -1}. Null or blank
 * input returns an empty array, and an odd final character is ignored.
 */
package com.solrozo.app.mastech.utils;

public class DataUtil {

    /**
     * 16进制的字符串表示转成字节数组
     */
    public static byte[] hexString2ByteArray(String hexString) {
        if (hexString == null || "".equals(hexString.trim())) {
            return new byte[]{};
        }
        // hexString的长度对2取整，作为bytes的长度
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }

        return bytes;
    }
}
