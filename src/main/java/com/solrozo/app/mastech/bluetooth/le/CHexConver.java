package com.solrozo.app.mastech.bluetooth.le;

/**
 * Hex text of received frames for the logs, in the form DataUtil.hexString2ByteArray reads back.
 */
public class CHexConver {

    public static String byte2HexStr(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
