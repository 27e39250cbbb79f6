package com.velneza.panicbuttonhd.utils;

import java.util.ArrayList;

/**
 * Conversions between byte arrays, byte lists and hex text.
 */
public class CharUtil {

    /**
     * Upper-case hex, two digits a byte: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Reverse of byteArrayToHex; "" gives an empty array.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static byte[] ListByteToByte(ArrayList<Byte> list) {
        byte[] data = new byte[list.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = list.get(i);
        }
        return data;
    }
}
