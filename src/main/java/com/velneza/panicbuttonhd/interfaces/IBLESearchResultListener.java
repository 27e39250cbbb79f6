/*
 * Abstract listener handed Bluetooth LE scan results through onResult.
 */
package com.velneza.panicbuttonhd.interfaces;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public abstract class IBLESearchResultListener {
    public abstract void onResult(ScanResult result);
}
