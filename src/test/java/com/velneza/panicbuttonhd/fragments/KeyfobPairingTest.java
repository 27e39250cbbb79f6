/*
 * Tests the keyfob search dialog opened from MainActivity's menu. Advertisements are fed straight
 * into the dialog's scan callback, and the tests check how it reacts to them. They cover the GATT
 * handshake that stores a bind key and pairs the fob, the reset after a found fob falls silent,
 * and the teardown when the dialog closes or the screen is recreated. Keyfob helpers build
 * advertisements encrypted with a given key and the GATT service the fob exposes. Robolectric
 * shadows record connections and active scans for the assertions.
 */
package com.velneza.panicbuttonhd.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.velneza.panicbuttonhd.AppTest;
import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.Keyfob;
import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.enums.BLEDeviceType;
import com.velneza.panicbuttonhd.model.SearchBLEDevice;
import com.velneza.panicbuttonhd.services.BLEService;
import com.velneza.panicbuttonhd.utils.CharUtil;
import com.velneza.panicbuttonhd.utils.CryptoHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/** Pairing a keyfob from MainActivity's menu. */
public class KeyfobPairingTest extends AppTest {
    static final String MAC = "00:11:22:33:44:55";
    /**
     * The leading byte marks a pressed button. After pairing, the same value shows up as the first
     * byte of the stored bind key.
     */
    static final byte[] BUTTON = {(byte) 0xA1, 0, 0, 0};
    static final byte[] NO_BUTTON = {0, 0, 0, 0};

    private static List<ShadowBluetoothLeScanner.ScanParams> radioScans() {
        // Lists the scans still running on the shadow scanner, so an empty list means every scan
        // was stopped.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    private BLESearchFragment openPairing(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_keyfob);
        activity.getFragmentManager().executePendingTransactions();
        BLESearchFragment fragment = (BLESearchFragment) activity.getFragmentManager().findFragmentByTag(BLESearchFragment.TAG);
        // The continue button starts the scan, and the assertion requires that scan to report
        // through a callback.
        fragment.getView().findViewById(R.id.continueBtn).performClick();
        assertNotNull(radioScans().get(0).scanCallback());
        return fragment;
    }

    /** The radio reports an advertisement to the dialog's scan. */
    private static void advertise(BLESearchFragment fragment, ScanResult result) {
        // Calls the dialog's scan callback directly with callback type 1, the all-matches type.
        // idle then runs whatever the callback posted.
        fragment.scanCallback.onScanResult(1, result);
        idle();
    }

    private static int image(BLESearchFragment fragment) {
        // The resource id of the main picture tells which stage the dialog has reached.
        return shadowOf(((ImageView) fragment.getView().findViewById(R.id.main_image)).getDrawable()).getCreatedFromResId();
    }

    private static List<BluetoothGatt> gatts(String mac) {
        // The shadow device records each GATT connection, so the list size counts connection
        // attempts.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
    }

    @Test
    public void buttonPressOnAnUnpairedFobPairsIt() throws Exception {
        console();
        MainActivity activity = launch();
        BLESearchFragment fragment = openPairing(activity);

        // An advertisement under the default key with the button pressed shows the found picture
        // and opens a GATT connection.
        advertise(fragment, Keyfob.advertisement(MAC, Keyfob.SOS_NAME, CryptoHelper.AES_key, BUTTON, 100));
        assertEquals(R.drawable.found_sos_ble_device, image(fragment));

        BluetoothGatt gatt = gatts(MAC).get(0);
        // The service has to be discoverable before the connection is simulated, so that service
        // discovery finds it.
        shadowOf(gatt).addDiscoverableService(Keyfob.gattService());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();

        assertEquals(R.drawable.complete_sos_ble_step, image(fragment));
        byte[] bindKey = CharUtil.hexStringToByteArray(app.getSharedPreferences(DefaultSettings.PREFERENCE_FILE_KEY, 0)
                .getString(DefaultSettings.BLE_DEVICE_AES_KEY, ""));
        // The stored bind key is four bytes. It starts with the button byte and then 0x3C, and its
        // last two bytes are what was written back to the FFF2 characteristic.
        assertEquals(4, bindKey.length);
        assertEquals((byte) 0xA1, bindKey[0]);
        assertEquals((byte) 0x3C, bindKey[1]);
        byte[] answer = gatt.getService(Keyfob.uuid(0xFFF0)).getCharacteristic(Keyfob.uuid(0xFFF2)).getValue();
        assertArrayEquals(new byte[]{bindKey[2], bindKey[3]}, answer);
        assertArrayEquals(new byte[]{7}, gatt.getService(Keyfob.uuid(0xFFF0)).getCharacteristic(Keyfob.uuid(0xFFF1)).getValue());
        assertEquals(BLEDeviceType.AMULET_SOS, DefaultSettings.getInstance().getBLEDeviceType(app));
        assertEquals(MAC, PreferenceManager.getDefaultSharedPreferences(app).getString("BLEDeviceKey", ""));
        // After pairing, the newest scan reports through a PendingIntent rather than the dialog's
        // callback.
        assertNotNull(radioScans().get(radioScans().size() - 1).pendingIntent());
        // The keyfob menu item is hidden once a fob is paired.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_keyfob).isVisible());

        // From now on the fob encrypts with the key made from the bind bytes.
        byte[] newKey = CryptoHelper.generateNewKey(bindKey);
        // Only the advertisement under the derived key decodes; the same advertisement under the
        // default key is rejected.
        assertTrue(new SearchBLEDevice(Keyfob.advertisement(MAC, Keyfob.SOS_NAME, newKey, BUTTON, 100)).isDecodeCorrect(app));
        assertFalse(new SearchBLEDevice(Keyfob.advertisement(MAC, Keyfob.SOS_NAME, CryptoHelper.AES_key, BUTTON, 100)).isDecodeCorrect(app));
    }

    @Test
    public void fobPairedElsewhereShowsTheRemovePairingPicture() throws Exception {
        console();
        BLESearchFragment fragment = openPairing(launch());

        // An advertisement encrypted with some other derived key marks the fob as paired
        // elsewhere: the remove-pairing picture appears and no connection is opened.
        advertise(fragment, Keyfob.advertisement(MAC, Keyfob.AMULET_NAME, CryptoHelper.generateNewKey(new byte[]{1, 2, 3, 4}), BUTTON, 100));

        assertEquals(R.drawable.remove_paired, image(fragment));
        assertTrue(gatts(MAC).isEmpty());
    }

    @Test
    public void foundFobSilentForOverFiveSecondsResetsTheSearch() throws Exception {
        console();
        BLESearchFragment fragment = openPairing(launch());
        String other = "00:11:22:33:44:66";

        // While a silent fob is held as found, a button press from a second fob opens no
        // connection.
        advertise(fragment, Keyfob.advertisement(MAC, Keyfob.AMULET_NAME, CryptoHelper.AES_key, NO_BUTTON, 100));
        advertise(fragment, Keyfob.advertisement(other, Keyfob.AMULET_NAME, CryptoHelper.AES_key, BUTTON, 100));
        assertTrue(gatts(other).isEmpty());

        // The dialog reads the wall clock, which Robolectric does not simulate for app classes.
        Thread.sleep(6100);
        // Simulated time is moved on after the real sleep, so timers on the main looper run once
        // the wall clock is more than five seconds on.
        pass(Duration.ofSeconds(2));
        advertise(fragment, Keyfob.advertisement(other, Keyfob.AMULET_NAME, CryptoHelper.AES_key, BUTTON, 100));

        // After the reset, the second fob's press gets exactly one connection and the plain found
        // picture.
        assertEquals(1, gatts(other).size());
        assertEquals(R.drawable.found_ble_device, image(fragment));
    }

    @Test
    public void pressAfterALostConnectionWaitsForTheHandshake() throws Exception {
        console();
        BLESearchFragment fragment = openPairing(launch());
        advertise(fragment, Keyfob.advertisement(MAC, Keyfob.AMULET_NAME, CryptoHelper.AES_key, BUTTON, 100));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();

        advertise(fragment, Keyfob.advertisement(MAC, Keyfob.AMULET_NAME, CryptoHelper.AES_key, BUTTON, 100));

        // The press after the disconnect opens a second connection. The picture stays at found
        // rather than complete until the handshake finishes.
        assertEquals(2, gatts(MAC).size());
        assertEquals(R.drawable.found_ble_device, image(fragment));
    }

    @Test
    public void closingTheDialogByBackEndsItsScanCheckAndCallbacks() throws Exception {
        console();
        BLESearchFragment fragment = openPairing(launch());
        advertise(fragment, Keyfob.advertisement(MAC, Keyfob.AMULET_NAME, CryptoHelper.AES_key, BUTTON, 100));
        BluetoothGatt gatt = gatts(MAC).get(0);
        BluetoothGattCallback radio = shadowOf(gatt).getGattCallback();

        fragment.getDialog().onBackPressed();
        idle();

        // Closing the dialog stops every scan and clears BLEService.delegate. The check timer is
        // read by reflection because CountDownTimer keeps its cancelled state in a private field.
        assertTrue(radioScans().isEmpty());
        assertNull(BLEService.delegate);
        Field timer = BLESearchFragment.class.getDeclaredField("checkConnectionTimer");
        Field cancelled = CountDownTimer.class.getDeclaredField("mCancelled");
        timer.setAccessible(true);
        cancelled.setAccessible(true);
        assertTrue((Boolean) cancelled.get(timer.get(fragment)));
        // The fob's answer to a read still under way arrives after the dialog has gone.
        radio.onCharacteristicRead(gatt, Keyfob.gattService().getCharacteristic(Keyfob.uuid(0xFFF2)), BluetoothGatt.GATT_SUCCESS);
    }

    @Test
    public void recreatedScreenClosesThePairingDialog() throws Exception {
        console();
        ActivityController<MainActivity> controller = launchController();
        openPairing(controller.get());

        // After recreation the pairing dialog is not restored, and its scan has been stopped.
        controller.recreate();
        idle();

        assertNull(controller.get().getFragmentManager().findFragmentByTag(BLESearchFragment.TAG));
        assertTrue(radioScans().isEmpty());
    }
}
