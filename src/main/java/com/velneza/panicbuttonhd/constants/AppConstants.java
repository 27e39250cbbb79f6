/*
 * Holds an integer request code and two intent-extra key strings, all static.
 */
package com.velneza.panicbuttonhd.constants;

public class AppConstants {
    public static int REQUEST_ENABLE_BT = 1999;
    public static String BLEIntentExtrasMACKey = "ble_mac";
    public static String BLEIntentExtrasAlarmKey = "ble_alarm";
}
