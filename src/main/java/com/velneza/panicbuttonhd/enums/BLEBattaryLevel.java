/*
 * Three battery states, declared in order HIGH, LOW, NEED_REPLACE.
 */
package com.velneza.panicbuttonhd.enums;

public enum BLEBattaryLevel {
    HIGH,
    LOW,
    NEED_REPLACE
}
