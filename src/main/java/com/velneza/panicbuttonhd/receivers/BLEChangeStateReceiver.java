/*
 * Starts the shared BLEService scan when the Bluetooth adapter turns on and stops it when the
 * adapter turns off; the two transitional states are only logged.
 */
package com.velneza.panicbuttonhd.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velneza.panicbuttonhd.services.BLEService;

public class BLEChangeStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // ERROR is the fallback if the extra is missing; it matches no case, so nothing
            // happens then.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.d("BLEState", "Bluetooth off");
                    // Stopping the scan inside BLEService also drops any GATT connection it holds.
                    BLEService.getInstance().stopScan(context.getApplicationContext());
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d("BLEState", "Turning Bluetooth off...");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d("BLEState", "Bluetooth on");
                    BLEService.getInstance().startScan(context.getApplicationContext());
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d("BLEState", "Turning Bluetooth on...");
                    break;
            }
        }
    }
}
