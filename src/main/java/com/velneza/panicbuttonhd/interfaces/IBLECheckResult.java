/*
 * Callback reporting whether a Bluetooth LE check succeeded or failed.
 */
package com.velneza.panicbuttonhd.interfaces;

public interface IBLECheckResult {
    void onBLECheckResult(boolean isSuccess);
}
