package com.velneza.panicbuttonhd.enums;

/**
 * Lists the steps of a device search and pairing sequence, with UNKNOWN declared last.
 */
public enum BLESearchDeviceStep {
    HELP,
    TURN_ON_BLE,
    DEVICE_FOUND,
    PRESS_FIRST_BTN,
    PRESS_SECOND_BTN,
    PRESS_THIRD_BTN,
    PRESS_FOURTH_BTN,
    COMPLETE_PAIRED,
    REMOVE_PAIRED,
    UNKNOWN
}
