/*
 * Drives the keyfob alarm end to end under Robolectric. A paired fob is its MAC in shared
 * preferences, and BLEService asks the radio for a scan whose results arrive by PendingIntent at
 * PendingIntentScanReceiver. The receiver filters by MAC, SOS state and a 20 s window since the
 * last alarm. It stores a moved voltage and starts PanicButtonService with the alarm and MAC
 * extras. The service sends the alarm to the console, writes to the fob over GATT, and shows the
 * alarm in its notification and in MainActivity. Boot and Bluetooth state broadcasts start and
 * stop the scan.
 */
package com.velneza.panicbuttonhd.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.velneza.panicbuttonhd.AppTest;
import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.Keyfob;
import com.velneza.panicbuttonhd.PanicButtonService;
import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.constants.AppConstants;
import com.velneza.panicbuttonhd.services.BLEService;
import com.velneza.panicbuttonhd.utils.CryptoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/** The keyfob's SOS in the background, and the scan that waits for it. */
public class KeyfobAlarmTest extends AppTest {
    static final String MAC = "00:11:22:33:44:55";
    /**
     * The SOS code in the third slot with zeros elsewhere: a plain SOS press, not the
     * remove-pairing pattern.
     */
    static final byte[] SOS = {0, 0, Keyfob.SOS, 0};

    /**
     * The tests count these scans to tell whether the app's scan is running.
     */
    private static List<ShadowBluetoothLeScanner.ScanParams> radioScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    /**
     * Pairing, as both the receiver and the scan start see it, is the fob's MAC under BLEDeviceKey
     * in default preferences; commit writes it before the next step reads it.
     */
    private void savePairedFob() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BLEDeviceKey", MAC).commit();
    }

    private static ScanResult press(String mac, byte[] state, int voltageRaw) {
        return Keyfob.advertisement(mac, Keyfob.SOS_NAME, CryptoHelper.AES_key, state, voltageRaw);
    }

    /** Hands the batch to the app's receiver as the scanner's PendingIntent does. */
    private void receive(ScanResult... results) {
        // Calling onReceive directly skips the PendingIntent and the looper, so any service start
        // is visible as soon as this returns.
        new PendingIntentScanReceiver().onReceive(app, new Intent(BLEService.BLE_FOUND_ACTION)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(results))));
    }

    @Test
    public void sosPressStartsTheServiceWhichSendsTheAlarmAndSwitchesTheFobOff() throws Exception {
        console();
        savePairedFob();
        // startScan registers exactly one radio scan; its PendingIntent is what the next lines
        // fire.
        BLEService.getInstance().startScan(app);
        assertEquals(1, radioScans().size());

        // Keyfob.report fires that PendingIntent with the press, so the result travels the way the
        // platform sends it; idle then runs the broadcast.
        Keyfob.report(radioScans().get(0).pendingIntent(), app, press(MAC, SOS, 100));
        idle();

        // The receiver does not alarm by itself: it starts the service with the alarm flag and the
        // fob's MAC, and has already stored raw voltage 100 as 3.3 V.
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra(AppConstants.BLEIntentExtrasAlarmKey, false));
        assertEquals(MAC, start.getStringExtra(AppConstants.BLEIntentExtrasMACKey));
        assertEquals(3.3, DefaultSettings.getInstance().getBLEDeviceVoltage(app), 1e-6);

        // Running the service with the receiver's own intent sends the alarm to the console as
        // +RESP:GTSOS.
        PanicButtonService service = startService(start);
        assertNotNull(await("+RESP:GTSOS"));
        // The service has opened a GATT link to the fob; the test supplies the FFF0 service and
        // reports the connection as the fob would.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(Keyfob.gattService());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // Once connected, the service writes the single byte 4 to FFF1, the write that switches
        // the fob off, and closes the link.
        assertArrayEquals(new byte[]{4}, gatt.getService(Keyfob.uuid(0xFFF0)).getCharacteristic(Keyfob.uuid(0xFFF1)).getValue());
        assertTrue(shadowOf(gatt).isClosed());

        // After the console accepts, the app answers +ACK:GTTRI, marks the alarm as a keyfob alarm
        // and switches its foreground notification to the sent-alarm text.
        consoleAccepts();
        assertNotNull(await("+ACK:GTTRI"));
        assertTrue(DefaultSettings.getInstance().isBLEAlarm());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.sendedAlarm), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second press within 20 s of the accepted alarm starts nothing.
        receive(press(MAC, SOS, 100));
        assertNull(shadowOf(app).getNextStartedService());

        // The app, opened later, shows the alarm.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PanicButtonService.class), service.onBind(start));
        // setup brings the activity up and binds to the service registered above; 1.5 s of clock
        // lets it pick up the running alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        pass(Duration.ofMillis(1500));
        assertTrue(MainActivity.isInAlarmMode);
    }

    @Test
    public void receiverRules() {
        savePairedFob();
        // 3.3 V is the stored value that the 5 % rule compares each new reading against.
        DefaultSettings.getInstance().saveBLEDeviceVoltage(app, 3.3);

        // Another fob, or no SOS: no start; a voltage within 5 % is not stored.
        receive(press("00:11:22:33:44:66", SOS, 96), press(MAC, new byte[]{(byte) 0xA1, 0, 0, 0}, 96));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(3.3, DefaultSettings.getInstance().getBLEDeviceVoltage(app), 1e-6);

        // Within 20 s of the last alarm: no start, but the voltage that moved is stored.
        DefaultSettings.getInstance().setLastSendAlarmTime(System.currentTimeMillis() / 1000 - 19);
        receive(press(MAC, SOS, 80));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2.7, DefaultSettings.getInstance().getBLEDeviceVoltage(app), 1e-6);

        DefaultSettings.getInstance().setLastSendAlarmTime(System.currentTimeMillis() / 1000 - 21);
        // 21 s ago is outside the window; two SOS presses in one batch start the service once, and
        // the second assertion finds no further start.
        receive(press(MAC, SOS, 80), press(MAC, SOS, 80));
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bluetoothStateAndBootStartAndStopTheScan() {
        // With no paired fob, boot starts no scan.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(radioScans().isEmpty());

        savePairedFob();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, radioScans().size());

        // Bluetooth going off stops the scan, and coming back on gives one scan again, not a
        // second.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(radioScans().isEmpty());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(1, radioScans().size());
    }
}
