/*
 * Starts the shared BLEService scan whenever a broadcast reaches it, using neither the intent's
 * action nor its extras.
 */
package com.velneza.panicbuttonhd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velneza.panicbuttonhd.services.BLEService;

public class BLEServiceStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ScanRes", "Start scanner");
        BLEService.getInstance().startScan(context);
    }
}
