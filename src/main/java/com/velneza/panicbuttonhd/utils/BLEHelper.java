package com.velneza.panicbuttonhd.utils;

import android.util.SparseArray;

import java.util.Arrays;

public class BLEHelper {

    /**
     * Splits an advertisement into its [length][type][data] structures. Each data part is stored
     * under its type as a signed byte, so manufacturer data (0xFF) is found under -1. Parsing stops
     * at a zero length or at a structure running past the record.
     */
    public static SparseArray<byte[]> ParseRecord(byte[] scanRecord) {
        SparseArray<byte[]> result = new SparseArray<>();
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            byte type = scanRecord[index + 1];
            result.put(type, Arrays.copyOfRange(scanRecord, index + 2, index + length + 1));
            index += length + 1;
        }
        return result;
    }
}
