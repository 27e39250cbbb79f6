/*
 * Runs the keyfob pairing dialog as a state machine over BLESearchDeviceStep. The state moves on
 * the Continue button, scan results, a one-second watchdog timer and GATT callbacks from
 * BLEService, which reach this dialog because it makes itself BLEService.delegate. Scanning locks
 * onto the first advert that carries a name. A button press seen in that keyfob's advert starts a
 * GATT connection and fills the first two bytes of the four-byte bindKey. After service discovery
 * two random bytes are written and read back; a match stores bindKey and the device type in
 * DefaultSettings and hands the scan result to the listener.
 */
package com.velneza.panicbuttonhd.fragments;

import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.internal.zzhu;
import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.constants.BLEHandleTypes;
import com.velneza.panicbuttonhd.enums.BLEDeviceType;
import com.velneza.panicbuttonhd.enums.BLESearchDeviceStep;
import com.velneza.panicbuttonhd.enums.StateBT;
import com.velneza.panicbuttonhd.interfaces.IBLECheckResult;
import com.velneza.panicbuttonhd.interfaces.IBLESearchResultListener;
import com.velneza.panicbuttonhd.interfaces.IBLEServiceGATTCallbacks;
import com.velneza.panicbuttonhd.model.SearchBLEDevice;
import com.velneza.panicbuttonhd.services.BLEService;
import com.velneza.panicbuttonhd.utils.CharUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BLESearchFragment extends DialogFragment implements IBLEServiceGATTCallbacks, IBLECheckResult {
    public static String TAG = "BLESearchFragmentDialog";

    private ImageView main_image;
    private TextView title_page, top_text, waiting_keyfob;

    private RelativeLayout sec_btns_layout;
    private ImageView sec_btn1, sec_btn2, sec_btn3, sec_btn4;

    private Button continueBtn, cancelBtn;
    /**
     * Layout: [0] is the press code from the advert, [1] is getTimeOutOff, and [2] and [3] are
     * random bytes added at service discovery. The whole array is saved as the device key on
     * success and is reset to zeros when the watchdog drops the keyfob.
     */
    private byte[] bindKey = new byte[4];
    /**
     * The connecting flag is set before connectToDevice and again by the connecting callback, and
     * cleared at discovery, offline or disconnect. Together with the connected flag, it stops a
     * second press from opening another connection.
     */
    private boolean isDeviceGATTConnected = false, isDeviceGATTConnecting = false;
    /**
     * A one-shot one-second timer that restarts itself from onFinish, so it works as a periodic
     * staleness check until it is cancelled.
     */
    private CountDownTimer checkConnectionTimer;

    SecureRandom random = new SecureRandom();

    /**
     * nextStep, the cancel button and onDestroy touch the scanner only when this is true.
     */
    private boolean isScannerAvailable = false;

    BluetoothLeScannerCompat scanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    IBLESearchResultListener _listener;

    private BLESearchDeviceStep _searchDeviceStep = BLESearchDeviceStep.HELP;

    /**
     * The single keyfob the dialog tracks. It is null until a named advert arrives and becomes
     * null again when the watchdog drops it; while it is set, adverts from other addresses are
     * ignored.
     */
    SearchBLEDevice foundDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SETS DIALOG BORDERLESS
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        // Recreated by the system, the dialog has no listener to hand a paired keyfob to, so it
        // closes; pairing starts again from the menu.
        if (_listener == null) {
            dismiss();
        }
    }

    public BLESearchFragment(IBLESearchResultListener listener) {
        _listener = listener;
    }

    /**
     * Used when the system recreates the dialog, which then closes in onCreate.
     */
    public BLESearchFragment() {
    }

    /**
     * Single and batched results both go to updateDeviceData, which reads only the first element,
     * so a batch counts as its first result only.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            List<ScanResult> results = new ArrayList<>();
            results.add(result);
            updateDeviceData(results);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            super.onBatchScanResults(results);
            updateDeviceData(results);
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.ble_search_fragment, container, false);

        // From here on BLEService's GATT callbacks come to this dialog; onDestroy clears the field
        // only if it still points here.
        BLEService.delegate = this;

        title_page = (TextView) rootView.findViewById(R.id.title_page);

        top_text = (TextView) rootView.findViewById(R.id.top_text);
        main_image = (ImageView) rootView.findViewById(R.id.main_image);
        waiting_keyfob = (TextView) rootView.findViewById(R.id.waiting_keyfob);

        sec_btns_layout = (RelativeLayout) rootView.findViewById(R.id.sec_btns_layout);

        continueBtn = (Button) rootView.findViewById(R.id.continueBtn);

        cancelBtn = (Button) rootView.findViewById(R.id.cancelBtn);

        sec_btn1 = (ImageView) rootView.findViewById(R.id.sec_btn1);
        sec_btn2 = (ImageView) rootView.findViewById(R.id.sec_btn2);
        sec_btn3 = (ImageView) rootView.findViewById(R.id.sec_btn3);
        sec_btn4 = (ImageView) rootView.findViewById(R.id.sec_btn4);

        // The dialog is passed as the IBLECheckResult, so both this return value and a later
        // onBLECheckResult set isScannerAvailable.
        isScannerAvailable = BLEService.getInstance().checkBLEActiveAndScan(getActivity(), this);

        // scanner is assigned only after the check above returns, so an onBLECheckResult delivered
        // before then finds it null and starts no scan.
        scanner = BluetoothLeScannerCompat.getScanner();

        settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(true)
                .setUseHardwareBatchingIfSupported(true)
                .build();

        // The filtered scans pass only adverts carrying manufacturer data under
        // BLEService.MANUFACTURER_ID; the restart after a disconnect uses no filter.
        filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder()
                .setManufacturerData(BLEService.MANUFACTURER_ID, new byte[]{})
                .build());

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isScannerAvailable) {
                    scanner.stopScan(scanCallback);
                }
                BLESearchFragment.this.dismiss();
            }
        });

        checkConnectionTimer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // The timer is cancelled and then started again at the end, so exactly one
                // countdown runs per second.
                checkConnectionTimer.cancel();

                Long now = System.currentTimeMillis() / 1000L;

                // Timestamps are whole seconds. If the keyfob was last seen at 100 and now is 106,
                // then 6 > 5 and it is dropped; at 105 it is kept. The paired, remove-paired and
                // connected cases are never reset.
                if (foundDevice != null && now - foundDevice.getSearchTimestamp() > 5 && _searchDeviceStep != BLESearchDeviceStep.COMPLETE_PAIRED && _searchDeviceStep != BLESearchDeviceStep.REMOVE_PAIRED && !isDeviceGATTConnected) {
                    bindKey = new byte[4];
                    foundDevice = null;
                    _searchDeviceStep = BLESearchDeviceStep.TURN_ON_BLE;
                    updateUI();
                }

                // REMOVE_PAIRED lasts at most until this tick. The step changes here without a
                // redraw, so the remove-pairing screen stays until the next updateUI.
                if (_searchDeviceStep == BLESearchDeviceStep.REMOVE_PAIRED) {
                    _searchDeviceStep = BLESearchDeviceStep.DEVICE_FOUND;
                }

                checkConnectionTimer.start();
            }
        }.start();

        // First draw, showing the HELP step.
        updateUI();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // However the dialog closes, its scan, its connection check and its GATT callbacks end.
        if (checkConnectionTimer != null) {
            checkConnectionTimer.cancel();
        }
        if (isScannerAvailable) {
            scanner.stopScan(scanCallback);
        }
        if (BLEService.delegate == this) {
            BLEService.delegate = null;
        }

        // This runs after the delegate field was cleared above, so this dialog is no longer the
        // registered delegate when the link is dropped.
        zzhu.runOnUiThread(new Runnable() {
            public void run() {
                BLEService.getInstance().disconnectGatt();
            }
        });
    }

    /**
     * Redraws the fixed layout for the current step. It returns when the fragment is not attached,
     * because it is reached from scan callbacks and the timer as well as clicks, and getResources
     * needs an attached fragment.
     */
    private void updateUI() {
        if (!isAdded()) {
            return;
        }
        switch (_searchDeviceStep) {
            case HELP:
                title_page.setText(getResources().getString(R.string.add_keyfob_title));
                top_text.setVisibility(View.VISIBLE);
                top_text.setText(getResources().getString(R.string.ble_help));
                waiting_keyfob.setVisibility(View.GONE);
                sec_btns_layout.setVisibility(View.GONE);
                continueBtn.setVisibility(View.VISIBLE);
                main_image.setImageDrawable(getResources().getDrawable(R.drawable.first_ble_step));
                break;
            case TURN_ON_BLE:
                title_page.setText(getResources().getString(R.string.add_keyfob_title));
                // INVISIBLE keeps the space top_text takes up, while the message shows in
                // waiting_keyfob with the waiting text above it.
                top_text.setVisibility(View.INVISIBLE);
                top_text.setText(getResources().getString(R.string.turn_on_ble));
                waiting_keyfob.setText(getResources().getString(R.string.waiting_keyfob) + "\n\n" + getResources().getString(R.string.turn_on_ble));
                waiting_keyfob.setVisibility(View.VISIBLE);
                sec_btns_layout.setVisibility(View.GONE);
                continueBtn.setVisibility(View.GONE);
                main_image.setImageDrawable(getResources().getDrawable(R.drawable.first_ble_step));
                break;
            case DEVICE_FOUND:
                title_page.setText(getResources().getString(R.string.found_keyfob_title));
                top_text.setVisibility(View.GONE);
                waiting_keyfob.setVisibility(View.GONE);
                sec_btns_layout.setVisibility(View.GONE);
                continueBtn.setVisibility(View.GONE);

                waiting_keyfob.setText(getResources().getString(R.string.pairing));
                waiting_keyfob.setVisibility(View.VISIBLE);

                // Only an AMULET_SOS device gets the SOS artwork; any other type, or a null
                // foundDevice, falls back to the generic image.
                main_image.setImageDrawable(getResources().getDrawable(foundDevice != null && foundDevice.getDeviceType() == BLEDeviceType.AMULET_SOS ? R.drawable.found_sos_ble_device : R.drawable.found_ble_device));
                break;
            case REMOVE_PAIRED:
                title_page.setText(getResources().getString(R.string.found_keyfob_title));
                top_text.setVisibility(View.GONE);
                waiting_keyfob.setVisibility(View.GONE);
                sec_btns_layout.setVisibility(View.GONE);
                continueBtn.setVisibility(View.GONE);

                waiting_keyfob.setText(getResources().getString(R.string.remove_pairing));
                waiting_keyfob.setVisibility(View.VISIBLE);

                main_image.setImageDrawable(getResources().getDrawable(foundDevice != null && foundDevice.getDeviceType() == BLEDeviceType.AMULET_SOS ? R.drawable.remove_sos_paired : R.drawable.remove_paired));
                break;

            case COMPLETE_PAIRED:
                title_page.setText(getResources().getString(R.string.pairing_keyfob_title));
                top_text.setText(getResources().getString(R.string.linked_successfully_ble));
                top_text.setVisibility(View.VISIBLE);
                waiting_keyfob.setVisibility(View.GONE);
                sec_btns_layout.setVisibility(View.GONE);
                continueBtn.setVisibility(View.GONE);
                // On the final step the cancel button becomes Done; its click listener still stops
                // the scan and dismisses.
                cancelBtn.setText(getResources().getString(R.string.done));

                main_image.setImageDrawable(getResources().getDrawable(foundDevice != null && foundDevice.getDeviceType() == BLEDeviceType.AMULET_SOS ? R.drawable.complete_sos_ble_step : R.drawable.complete_ble_step));
                // The shrink is never undone, since nextStep and the watchdog both leave
                // COMPLETE_PAIRED as it is.
                main_image.setScaleX(0.7f);
                main_image.setScaleY(0.7f);

                cancelBtn.setBackground(getResources().getDrawable(R.drawable.btn_fill_rounded));
                cancelBtn.setTextColor(getResources().getColor(R.color.fill_btn_text_color));
                break;
        }
    }

    private void defaultUIForPressSteps() {
        title_page.setText(getResources().getString(R.string.pairing_keyfob_title));
        top_text.setText(getResources().getString(R.string.press_btn_ble));
        top_text.setVisibility(View.VISIBLE);
        waiting_keyfob.setVisibility(View.GONE);
        sec_btns_layout.setVisibility(View.VISIBLE);
        continueBtn.setVisibility(View.GONE);
    }

    /**
     * Moves HELP to TURN_ON_BLE, starting the filtered scan. TURN_ON_BLE and REMOVE_PAIRED go to
     * DEVICE_FOUND, and DEVICE_FOUND goes to COMPLETE_PAIRED. Callers are the Continue button, a
     * button press in updateDeviceData and a matching bind-key read.
     */
    private void nextStep() {
        // COMPLETE_PAIRED is final, so the method returns without redrawing.
        if (_searchDeviceStep == BLESearchDeviceStep.COMPLETE_PAIRED) {
            return;
        }

        switch (_searchDeviceStep) {
            case HELP:
                if (isScannerAvailable) {
                    scanner.startScan(filters, settings, scanCallback);
                }
                _searchDeviceStep = BLESearchDeviceStep.TURN_ON_BLE;
                break;
            case TURN_ON_BLE:
                _searchDeviceStep = BLESearchDeviceStep.DEVICE_FOUND;
                break;
            case REMOVE_PAIRED:
                _searchDeviceStep = BLESearchDeviceStep.DEVICE_FOUND;
                break;
            case DEVICE_FOUND:
                _searchDeviceStep = BLESearchDeviceStep.COMPLETE_PAIRED;
                break;
            case COMPLETE_PAIRED:
                break;
        }
        updateUI();
    }

    private void updateDeviceData(final List<ScanResult> results) {
        // Whole seconds, to match the watchdog's five-second comparison.
        Long timeStamp = System.currentTimeMillis() / 1000L;
        if (!results.isEmpty()) {
            // Only the first result is examined, so further entries of a batch are dropped.
            ScanResult scanResult = results.get(0);
            ScanRecord scanRecord = scanResult.getScanRecord();

            String name = scanRecord.getDeviceName();
            // Nameless adverts are dropped before locking on, so foundDevice always starts from a
            // named advert.
            if (name == null || name.isEmpty()) {
                return;
            }

            String address = scanResult.getDevice().getAddress();
            if (foundDevice == null) {
                //first seen device
                foundDevice = new SearchBLEDevice(timeStamp, true, scanResult);
            }
            // The first device keeps the lock: any other address returns here without updating
            // timestamp or scan result.
            if (address.equalsIgnoreCase(foundDevice.getScanResult().getDevice().getAddress())) {
                foundDevice.setName(name);
            } else {
                return;
            }
            // On a failed decode the UI shows the remove-pairing view and returns before any press
            // handling; the watchdog then sets the step to DEVICE_FOUND on its next tick.
            if (!foundDevice.isDecodeCorrect(getActivity())) {
                _searchDeviceStep = BLESearchDeviceStep.REMOVE_PAIRED;
                updateUI();
                return;
            }

            // A value of -1 means no press; any other value is the code stored in bindKey[0].
            byte btnPressCode = foundDevice.isBtnPress(getActivity());

            // The press is ignored while a connection exists or is pending, so repeated adverts of
            // the same press open only one connection.
            if (btnPressCode != -1 && !isDeviceGATTConnected && !isDeviceGATTConnecting) {
                isDeviceGATTConnecting = true;
                Log.d("GATT", "connectToDevice Search");

                zzhu.runOnUiThread(new Runnable() {
                    public void run() {
                        BLEService.getInstance().connectToDevice(getActivity().getApplicationContext(), foundDevice.getScanResult().getDevice().getAddress());
                    }
                });
                bindKey[0] = btnPressCode;
                bindKey[1] = foundDevice.getTimeOutOff(getActivity());
                // A press while already at DEVICE_FOUND keeps that step: only the handshake moves
                // it on to COMPLETE_PAIRED.
                if (_searchDeviceStep != BLESearchDeviceStep.DEVICE_FOUND) {
                    nextStep();
                }
            }

            // Only adverts from the locked address that decode correctly refresh this timestamp,
            // which keeps the watchdog from dropping the keyfob.
            foundDevice.setSearchTimestamp(timeStamp);
            foundDevice.setScanResult(scanResult);
            Log.d("Voltage", String.valueOf(SearchBLEDevice.voltage(scanResult, getActivity())));
        }
    }

    @Override
    public void OnBLESearchCallback(BluetoothDevice device, int rssi_value, byte[] scanRecord) {
        Log.d("GATT binding", "OnBLESearchCallback");
    }

    @Override
    public void OnDeviceOffline(String deviceAddress) {
        // Clearing both flags lets the next button press open a new connection.
        isDeviceGATTConnected = false;
        isDeviceGATTConnecting = false;
    }

    @Override
    public void OnBLEServicesConnectCallback() {
        Log.d("GATT binding", "Connected");
        isDeviceGATTConnected = true;
        // Scan and watchdog pause during the connection; the disconnect callback restarts both.
        scanner.stopScan(scanCallback);
        checkConnectionTimer.cancel();
    }

    @Override
    public void OnBLEServicesConnectingCallback() {
        this.isDeviceGATTConnecting = true;
        Log.d("GATT binding", "Connecting");
    }

    @Override
    public void OnBLEServicesDisconnectCallback() {
        Log.d("GATT binding", "Disconnected");
        isDeviceGATTConnected = false;
        isDeviceGATTConnecting = false;
        // Restarts without the filter and settings built in onCreateView. A connection that failed
        // before connecting left the scan running, so it is stopped first.
        scanner.stopScan(scanCallback);
        scanner.startScan(scanCallback);
        checkConnectionTimer.start();
    }

    //SERVICES--------------------------------------
    @Override
    public void OnBLEServicesDiscoveredCallback(int status) {
        Log.d("GATT binding", "Discover");
        // After discovery the bind handshake begins. Writing to W_THIRD_CHARACTERISTIC leads to
        // onBLECharacteristicWriteStatus, which reads R_SECOND_CHARACTERISTIC and ends in
        // onBLECharacteristicRead.
        isDeviceGATTConnecting = false;
        //generate random bind key bytes
        final byte[] bytes = new byte[2];
        random.nextBytes(bytes);
        // Example: random bytes {0x3A, 0x7F} complete bindKey as {press, timeout, 0x3A, 0x7F}, and
        // the same two bytes are written to the device.
        bindKey[2] = bytes[0];
        bindKey[3] = bytes[1];

        zzhu.runOnUiThread(new Runnable() {
            public void run() {
                BLEService.getInstance().writeToDevice(BLEHandleTypes.W_THIRD_CHARACTERISTIC, new byte[]{bytes[0], bytes[1]});
            }
        });
    }

    @Override
    public void onBLECharacteristicRead(BluetoothDevice device, final int characteristic, final byte[] value, boolean hasExtraData) {
        // A null or empty read is ignored, which ends that round of the handshake without a
        // rewrite.
        if (value == null || value.length == 0) {
            return;
        }
        Log.d("GATT binding", "Read " + CharUtil.byteArrayToHex(value));
        if (characteristic == BLEHandleTypes.R_SECOND_CHARACTERISTIC) {
            // Only the first byte is checked: a read starting with 0x3A matches the example key
            // above.
            if (value[0] == bindKey[2]) {
                scanner.stopScan(scanCallback);
                checkConnectionTimer.cancel();
                zzhu.runOnUiThread(new Runnable() {
                    public void run() {
                        // Steps in order: confirm the bind, drop the link, move DEVICE_FOUND to
                        // COMPLETE_PAIRED, then save key and type and notify the listener.
                        BLEService.getInstance().writeToDevice(BLEHandleTypes.W_FIRST_CHARACTERISTIC, new byte[]{StateBT.getStateBTValue(StateBT.S_KeyBindOk)});
                        BLEService.getInstance().disconnectGatt();
                        Log.d("GATT", "S_KeyBindOk");
                        nextStep();
                        DefaultSettings.getInstance().setBLEDeviceAESKey(getActivity(), bindKey);
                        DefaultSettings.getInstance().setBLEDeviceType(getActivity(), foundDevice.getDeviceType());
                        _listener.onResult(foundDevice.getScanResult());
                    }
                });
            } else {
                // On a mismatch the same two bytes are written again after 1000 ms. That write
                // triggers another read, so the loop repeats until the first byte matches or the
                // link drops.
                zzhu.runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Log.d("GATT", "Handler rewrite");
                                BLEService.getInstance().writeToDevice(BLEHandleTypes.W_THIRD_CHARACTERISTIC, new byte[]{bindKey[2], bindKey[3]});
                            }
                        }, 1000);
                    }
                });
            }
        }
    }

    @Override
    public void onBLECharacteristicChanged(BluetoothDevice device, int characteristic, byte[] value) {
        Log.d("GATT binding", "Changed");
    }

    @Override
    public void onBLECharacteristicWriteStatus(BluetoothDevice device, int characteristic, boolean success) {
        Log.d("GATT binding", "Write - " + (success ? "OK" : "Error"));
        Log.d("GATT bindKey", "handle " + String.valueOf(characteristic));
        // Every write to W_THIRD_CHARACTERISTIC, whether or not it succeeded, is followed by a
        // read of R_SECOND_CHARACTERISTIC.
        if (characteristic == BLEHandleTypes.W_THIRD_CHARACTERISTIC) {
            Log.d("GATT bindKey", CharUtil.byteArrayToHex(bindKey));
            BLEService.getInstance().readFromDevice(BLEHandleTypes.R_SECOND_CHARACTERISTIC);
        }
    }

    @Override
    public void onBLECheckResult(boolean res) {
        isScannerAvailable = res;
        if (isScannerAvailable) {
            if (scanner != null) {
                // A running scan is stopped first, so the same callback is not started twice.
                scanner.stopScan(scanCallback);
                scanner.startScan(filters, settings, scanCallback);
            }
        }
    }

    @Override
    public void OnStartScanCallback() {
    }

    @Override
    public void OnStopScanCallback() {
    }
}
