package com.velneza.panicbuttonhd.utils;

import java.util.UUID;

public class Converters {

    /**
     * The 16-bit short id inside a Bluetooth base UUID: 0000fff1-0000-1000-8000-00805f9b34fb gives
     * 0xFFF1.
     */
    public static int ConvertUUIDToHandle(UUID uuid) {
        return (int) ((uuid.getMostSignificantBits() >>> 32) & 0xFFFF);
    }
}
