/*
 * Device kinds, with UNDEFINED as the result of any name that cannot be parsed.
 */
package com.velneza.panicbuttonhd.enums;

public enum BLEDeviceType {
    UNDEFINED,
    AMULET,
    AMULET_SOS;

    /**
     * valueOf is case-sensitive; an unknown name or null throws, and the catch maps both to
     * UNDEFINED.
     */
    public static BLEDeviceType toEnum(String str){
        try {
            return BLEDeviceType.valueOf(str);
        } catch (Exception e) {
            return BLEDeviceType.UNDEFINED;
        }
    }
}
