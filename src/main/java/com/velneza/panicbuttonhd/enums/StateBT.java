package com.velneza.panicbuttonhd.enums;

/**
 * Connection states, each mapped to a byte code by getStateBTValue.
 */
public enum StateBT {
    S_Wait,
    S_Ok,
    S_SOS,
    S_Key,
    S_Off,
    S_TimeToOff,
    S_ToBind,
    S_KeyBindOk;

    /**
     * Codes 0 to 7 follow declaration order but are matched by name, so reordering constants keeps
     * them; a null state throws before the switch runs.
     */
    public static byte getStateBTValue(StateBT state){
        switch (state){
            case S_Wait: return 0;
            case S_Ok: return 1;
            case S_SOS: return 2;
            case S_Key: return 3;
            case S_Off: return 4;
            case S_TimeToOff: return 5;
            case S_ToBind: return 6;
            case S_KeyBindOk: return 7;
            default: return (byte) 0xFF;
        }

    }

}
