/*
 * Keeps Bluetooth LE work in one lazily created shared instance: checking or requesting that
 * Bluetooth is enabled, a background scan for the saved device whose results reach
 * PendingIntentScanReceiver through a PendingIntent, and a GATT connection to one device. GATT
 * events, notifications, reads and write statuses go to the static delegate, with characteristic
 * UUIDs turned into integer handles by Converters. Read and write requests can be queued as
 * ReadWritePack lists; a successful read pulls the next queued read, while writes advance only
 * when writePackList is called again. stopScan also drops any GATT connection.
 */
package com.velneza.panicbuttonhd.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.activity.SettingsActivity;
import com.velneza.panicbuttonhd.constants.AppConstants;
import com.velneza.panicbuttonhd.interfaces.IBLECheckResult;
import com.velneza.panicbuttonhd.interfaces.IBLEServiceGATTCallbacks;
import com.velneza.panicbuttonhd.model.ReadWritePack;
import com.velneza.panicbuttonhd.receivers.PendingIntentScanReceiver;
import com.velneza.panicbuttonhd.utils.Converters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BLEService {

    private static BLEService _instance = null;
    /**
     * Listener from the latest checkBLEActiveAndScan call; activityResult reports the
     * enable-dialog outcome to it.
     */
    private IBLECheckResult _onResultListener;

    /**
     * The first call creates the instance, and every caller then shares its scanner,
     * PendingIntent, handler and GATT state.
     */
    public static BLEService getInstance() {
        if (_instance == null) {
            _instance = new BLEService();
        }
        return _instance;
    }

    private BLEService()  {
        super();
    }

    //region Check and Start Bluetooth
    // =============================================================================================

    /**
     * Check and Request Bluetooth Enable
     * @param context Application Context
     * @param IBLECheck Interface wtih result (if user request result from programmatic dialog)
     * @return Return 'false' if device not Bluetooth Hardware.
     */
    public boolean checkBLEActiveAndScan(Context context, IBLECheckResult IBLECheck) {
        // Stored before any check so that a later activityResult can still reach it once the
        // enable dialog is shown.
        _onResultListener = IBLECheck;
        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            return false;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // This also overwrites the static adapter that connectToDevice relies on.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (_onResultListener != null) {
                _onResultListener.onBLECheckResult(true);
            }
            return true;
        }

        // Reached when the adapter is missing or disabled. The listener is not called here; a
        // result can reach activityResult only when an Activity launched the request, and the true
        // return means only that BLE hardware exists.
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        Activity activity = getActivity(context);
        if (activity != null) {
            activity.startActivityForResult(enableBTIntent, AppConstants.REQUEST_ENABLE_BT);
        } else {
            // Starting an activity from a context that is not an Activity requires NEW_TASK.
            enableBTIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBTIntent);
        }
        return true;
    }

    /**
     * Get Activity from Context (for case when user giving programmatic Context and not Activity as Context)
     * @param context
     * @return Activity
     */
    public Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers recursively until an Activity turns up; a chain that ends
        // at a base context that is not a ContextWrapper yields null.
        if (context == null) return null;
        else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            else return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Method for catch activity result from Application (let user start this for Programmatic Enable/Disable)
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored; RESULT_OK reports true and any other result code, such
        // as a cancel, reports false.
        if (requestCode == AppConstants.REQUEST_ENABLE_BT) {
            if (_onResultListener != null) {
                _onResultListener.onBLECheckResult(resultCode == Activity.RESULT_OK);
            }
        }
    }

    // =============================================================================================
    //endregion

    //region Scanner BLE Devices
    // =============================================================================================

    public static int MANUFACTURER_ID = 0x24b;
    public static String BLE_FOUND_ACTION = "com.velneza.panicbuttonhd.BLE_PANICBTN_FOUND";

    private ParcelUuid defaultFilterUUID = new ParcelUuid(UUID.fromString("00000000-0000-1000-8000-00805F9B34FB"));
    BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
    /**
     * Results arrive in batches through the PendingIntent rather than a callback, with hardware
     * filtering and batching used where the device supports them.
     */
    ScanSettings settings = new ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .setUseHardwareFilteringIfSupported(true)
            .setUseHardwareBatchingIfSupported(true)
            .build();

    /**
     * Shared by the PendingIntent and by the scanner's start and stop calls, so stopScan matches
     * the scan that startScan began.
     */
    public static int REQUEST_CODE = 42;

    PendingIntent pendingIntent;
    Intent intent;

    /**
     * Rebuilds the intent on every call but fetches a PendingIntent only when none is held. From
     * Android 12 it must be mutable so the scanner can attach result extras, and
     * FLAG_UPDATE_CURRENT refreshes a matching existing one.
     */
    private void createPendingIntent(Context context){

        intent = new Intent(context, PendingIntentScanReceiver.class);
        intent.setAction(BLE_FOUND_ACTION);

        if (pendingIntent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
    }

    /**
     * FIFO queues shared by all callers; index 0 is the next pack to send.
     */
    private static ArrayList<ReadWritePack> writePacksQueue = new ArrayList<>();
    private static ArrayList<ReadWritePack> readPacksQueue = new ArrayList<>();
    /**
     * Set when a disconnect reports status 133 and read by the delayed retry that connectToDevice
     * posts.
     */
    private static boolean gatt_status_133 = false;
    private BluetoothGatt mBluetoothGatt;
    private static BluetoothDevice connectedDevice;
    private static BluetoothAdapter mBluetoothAdapter;

    /**
     * Bound to the looper of the thread that first calls getInstance; the connection retry runs
     * there.
     */
    final Handler handler = new Handler();

    /**
     * Scans only for the saved device. With no saved address it stops any scan and returns; a held
     * PendingIntent means a scan may be running, so that scan is stopped first, which also drops
     * any GATT connection, before a new PendingIntent is made.
     */
    public void startScan(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String macAddress = preferences.getString(SettingsActivity.BLE_DEVICE_KEY, "");
        if (macAddress.isEmpty()){
            stopScan(context);
            return;
        }

        if (pendingIntent != null){
            stopScan(context);
        }

        createPendingIntent(context);

        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();

        // The filter requires manufacturer data under MANUFACTURER_ID, with an empty byte array as
        // the data pattern.
        filterBuilder.setManufacturerData(MANUFACTURER_ID, new byte[]{ });
        filterBuilder.build();

        if (macAddress.isEmpty()) {
            filters.add(filterBuilder.
                setServiceUuid(defaultFilterUUID).
                build());
        } else {
            // The builder is shared, so this filter carries both the manufacturer-data condition
            // and the saved address.
            filters.add(filterBuilder
                .setDeviceAddress(macAddress)
                .build());
        }

        // Matching batches are broadcast to PendingIntentScanReceiver; the adapter is cached
        // afterwards for later connectToDevice calls.
        scanner.startScan(filters, settings, context, pendingIntent, REQUEST_CODE);
        getBLEAdapter(context);
    }

    /**
     * Fetches the adapter only while none is cached; checkBLEActiveAndScan may replace the cached
     * one.
     */
    private void getBLEAdapter(Context context) {

        if (mBluetoothAdapter == null) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    // =============================================================================================
    //endregion


    //region Connect to Selected Device
    // =============================================================================================

    public static IBLEServiceGATTCallbacks delegate = null;

    /**
     * Drops any current GATT connection, then connects directly (autoConnect false) to the given
     * address. Four seconds later it re-runs itself if the callback saw a disconnect with status
     * 133; the flag is cleared only after that call returns, and the new call posts its own check.
     */
    public void connectToDevice(final Context context, final String macAddress) {

        if (macAddress.isEmpty()) return;

        getBLEAdapter(context);
        disconnectGatt();

        // getRemoteDevice throws for a malformed address, so the string must be a valid MAC.
        connectedDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
        if (connectedDevice != null) {

            mBluetoothGatt = connectedDevice.connectGatt(context, false, mGattCallback);

            // Retry the connection once if it dropped with GATT status 133
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gatt_status_133) {
                        Log.d("GATT", "Catch issue");
                        connectToDevice(context, macAddress);
                        gatt_status_133 = false;
                    }
                }
            }, 4000);
        }
    }

    /**
     * Clearing both fields turns writeToDevice and readFromDevice into no-ops until the next
     * connection.
     */
    public void disconnectGatt() {

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            connectedDevice = null;
        }
    }

    /**
     * Creates a PendingIntent if none is held so the stop call has one matching the scan's
     * receiver and request code. Any exception is swallowed, and the held PendingIntent then stays
     * set.
     */
    public void stopScan(Context context) {

        try {
            if (pendingIntent == null) {
                createPendingIntent(context);
            }

            disconnectGatt();

            scanner.stopScan(context, pendingIntent, REQUEST_CODE);
            // Cleared so startScan skips its own stopScan call and createPendingIntent fetches a
            // new one.
            pendingIntent = null;

        } catch (Exception ignored) {

        }
    }

    /**
     * GATT callbacks arrive on a Bluetooth binder thread, so the delegate is called off the main
     * thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            super.onServiceChanged(gatt);

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Log.d("GATT", String.valueOf(status));

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts on every connect, and the delegate hears of the connection
                // before discovery finishes.
                gatt.discoverServices();
                if (delegate != null) {
                    delegate.OnBLEServicesConnectCallback();
                }
            }
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                if (delegate != null) {
                    delegate.OnBLEServicesConnectingCallback();
                }
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // Marks this connection for the delayed retry in connectToDevice.
                if (status == 133){
                    gatt_status_133 = true;
                }

                // Releases the GATT object so that a retry or reconnect starts from a fresh one.
                disconnectGatt();
                if (delegate != null) {
                    delegate.OnBLEServicesDisconnectCallback();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            Iterator<BluetoothGattService> services = gatt.getServices().iterator();
            while (services.hasNext()) {
                List<BluetoothGattCharacteristic> characteristics = services.next().getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {

                    // Local notification delivery is enabled for every characteristic with the
                    // NOTIFY property, across all discovered services.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                        Converters.ConvertUUIDToHandle(characteristic.getUuid());
                        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                    }
                }
            }

            // Only a successful discovery is reported to the delegate.
            if (delegate != null && status == BluetoothGatt.GATT_SUCCESS) {
                delegate.OnBLEServicesDiscoveredCallback(status);
            }


        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                int handle = Converters.ConvertUUIDToHandle(characteristic.getUuid());
                byte[] handleValue = characteristic.getValue();

                // A successful read starts the next queued read before the delegate is told; a
                // failed read does not advance the queue.
                readPackList(null);

                if (delegate != null) {
                    delegate.onBLECharacteristicRead(gatt.getDevice(), handle, handleValue, true);
                }

            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            int handle = Converters.ConvertUUIDToHandle(characteristic.getUuid());
            byte[] handleValue = characteristic.getValue();

            if (delegate != null) {
                delegate.onBLECharacteristicChanged(gatt.getDevice(), handle, handleValue);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            Log.d("GATT", "onCharacteristicWrite " + String.valueOf(status));

            int handle = Converters.ConvertUUIDToHandle(characteristic.getUuid());
            if (delegate != null) {
                // Reports the stored connectedDevice rather than gatt.getDevice(); it is null once
                // disconnectGatt has run.
                delegate.onBLECharacteristicWriteStatus(connectedDevice, handle, status == BluetoothGatt.GATT_SUCCESS);
            }
        }

    };

    // =============================================================================================
    //endregion


    //region Write And Read from Selected Device
    // =============================================================================================

    public void writeToDevice(int handle, byte[] value) {
        // Writes the first characteristic, across all discovered services, whose UUID converts to
        // the handle. Nothing happens without a connection or a match, and the outcome arrives
        // later in onCharacteristicWrite.
        if (connectedDevice != null) {

            if (mBluetoothGatt != null) {
                for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                        if (Converters.ConvertUUIDToHandle(characteristic.getUuid()) == handle) {
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            characteristic.setValue(value);

                            mBluetoothGatt.writeCharacteristic(characteristic);

                            return;
                        }
                    }
                }
            }
        }
    }

    public void writeToDevice(ReadWritePack readWritePack) {
        writeToDevice(readWritePack.getHandle(), readWritePack.getHandleValue());
    }

    /**
     * Appends any given packs, then sends only the head of the queue and removes it. Queueing
     * three packs sends the first and leaves two until the next call, with null or with more
     * packs.
     */
    public void writePackList(ArrayList<ReadWritePack> readWritePacks) {
        if (readWritePacks != null && readWritePacks.size() > 0) {
            writePacksQueue.addAll(readWritePacks);
        }

        if (writePacksQueue.size() > 0) {
            writeToDevice(writePacksQueue.get(0));
            writePacksQueue.remove(0);
        }
    }

    public void readFromDevice(ReadWritePack readWritePack) {
        readFromDevice(readWritePack.getHandle());
    }

    public void readFromDevice(int handle) {
        if (connectedDevice != null) {

            if (mBluetoothGatt != null) {
                for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                        if (Converters.ConvertUUIDToHandle(characteristic.getUuid()) == handle) {
                            // Unlike the write path, every matching characteristic is read. The
                            // delegate is called at once with the locally held value and whether
                            // the request was accepted; the read value arrives again through
                            // onCharacteristicRead.
                            boolean result = mBluetoothGatt.readCharacteristic(characteristic);
                            if (delegate != null) {
                                delegate.onBLECharacteristicRead(connectedDevice, handle, characteristic.getValue(), result);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same FIFO as writePackList, but onCharacteristicRead advances it after each completed read,
     * on the GATT callback's thread; hence synchronized.
     */
    public synchronized void readPackList(ArrayList<ReadWritePack> readPacks) {
        if (readPacks != null && readPacks.size() > 0) {
            readPacksQueue.addAll(readPacks);
        }

        if (readPacksQueue.size() > 0) {
            readFromDevice(readPacksQueue.get(0));
            readPacksQueue.remove(0);
        }
    }
    // =============================================================================================
    //endregion

}
