/*
 * Handles batched scan results delivered by the scanner's PendingIntent and turns an SOS press
 * from the saved button into an alarm request to PanicButtonService. Each result first refreshes
 * the stored device voltage, then must match the saved MAC address and pass a 20-second cooldown.
 * The rest of the batch is abandoned once MainActivity reports an alarm or a send in progress.
 */
package com.velneza.panicbuttonhd.receivers;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.PanicButtonService;
import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.activity.SettingsActivity;
import com.velneza.panicbuttonhd.constants.AppConstants;
import com.velneza.panicbuttonhd.model.SearchBLEDevice;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class PendingIntentScanReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)){

            this.context =  context;

            ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // An empty default means no button is saved, and then no result can start an alarm.
            String macAddress = preferences.getString(SettingsActivity.BLE_DEVICE_KEY, "");

            for (ScanResult scanResult : results) {
                if (MainActivity.isInAlarmMode) {
                    return;
                }
                if (MainActivity.isTryToSendAlarm){
                    return;
                }

                Long currentTime = System.currentTimeMillis() / 1000;

                double scanVoltage = SearchBLEDevice.voltage(scanResult, context);
                double targetVoltage = DefaultSettings.getInstance().getBLEDeviceVoltage(context);

                double voltageDiff = (scanVoltage - targetVoltage);
                // The stored voltage changes only when a reading differs by more than 5% of it;
                // with a stored 3.0 the threshold is 0.15, so 3.1 is ignored and 3.2 is saved.
                if (Math.abs(voltageDiff) > targetVoltage / 100 * 5) {
                    DefaultSettings.getInstance().saveBLEDeviceVoltage(context, SearchBLEDevice.voltage(scanResult, context));
                }

                if (SearchBLEDevice.isSosButtonPress(scanResult, context) && !macAddress.isEmpty() && macAddress.equalsIgnoreCase(scanResult.getDevice().getAddress())) {

                    // With the last send at 1000 and now at 1015, the gap of 15 is within 20, so
                    // this press is skipped; at 1021 it goes through.
                    if (currentTime - DefaultSettings.getInstance().getLastSendAlarmTime() <= 20) {
                        continue;
                    }

                    // Set before the service starts so every later result, in this batch or a
                    // later one, returns early at the check above.
                    MainActivity.isTryToSendAlarm = true;

                    Intent intentPanicService = new Intent(context, PanicButtonService.class);
                    intentPanicService.putExtra(AppConstants.BLEIntentExtrasAlarmKey, true);
                    intentPanicService.putExtra(AppConstants.BLEIntentExtrasMACKey, scanResult.getDevice().getAddress());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intentPanicService);
                    } else {
                        context.startService(intentPanicService);
                    }
                }
            }
        }
    }
}
