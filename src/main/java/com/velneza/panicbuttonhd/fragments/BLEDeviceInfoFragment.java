/*
 * Shows details of the paired device in a dialog: a title picked from the stored device type, and
 * a battery label refreshed from the stored voltage by a CountDownTimer that restarts itself. The
 * toolbar and the back text each cancel the timer and then dismiss. Forgetting the device asks for
 * confirmation, then removes the stored device key and resets the voltage, AES key and type.
 * Preferences come from the constructor's context, and onAttach reloads them from the host
 * activity, which also covers system recreation through the no-arg constructor.
 */
package com.velneza.panicbuttonhd.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.activity.SettingsActivity;
import com.velneza.panicbuttonhd.enums.BLEDeviceType;
import com.velneza.panicbuttonhd.interfaces.IBLESearchResultListener;
import com.velneza.panicbuttonhd.interfaces.IConfirmDialog;
import com.velneza.panicbuttonhd.model.SearchBLEDevice;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

public class BLEDeviceInfoFragment extends DialogFragment {

	public static String TAG = "BLESearchFragmentDialog";

	BluetoothLeScannerCompat scanner;
	SearchBLEDevice foundDevice;
	IBLESearchResultListener _listener;

    TextView device_battary_level;
    TextView forgot_device;
    TextView back;

    /**
     * Created in onCreateView and cancelled by the close handlers and onDestroy; it is null after
     * onDestroy.
     */
    CountDownTimer getVoltageTimer;

    /**
     * Set in onAttach and cast to PreferenceActivity when the confirm dialog is shown, so the host
     * must be one.
     */
    private Activity myContext;

    private SharedPreferences mSharedPreferences;

    /**
     * Reads the default preferences right away; onAttach later replaces this value with
     * preferences from the host activity.
     */
    public BLEDeviceInfoFragment(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Used when the system recreates the dialog; onAttach then opens the preferences.
     */
    public BLEDeviceInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A full light theme with no frame makes the dialog draw without the standard dialog
        // decoration.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops onFinish from calling updateUI after the activity is gone.
        getVoltageTimer.cancel();
        getVoltageTimer = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.ble_device_info_fragment,container,false);

        forgot_device = (TextView)v.findViewById(R.id.forgot_device);
        device_battary_level = (TextView)v.findViewById(R.id.device_battary_level);
        back = (TextView) v.findViewById(R.id.back);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling before dismiss keeps the timer from restarting itself.
                getVoltageTimer.cancel();
                dismiss();
            }
        });


        // Only AMULET_SOS gets the SOS title; AMULET and UNDEFINED both show Amulet.
        BLEDeviceType deviceType = DefaultSettings.getInstance().getBLEDeviceType(getActivity());
        ((TextView) v.findViewById(R.id.device_title)).setText(deviceType == BLEDeviceType.AMULET_SOS ? "Amulet-SOS" : "Amulet");

        // Refreshes the battery state every 3 seconds
        getVoltageTimer = new CountDownTimer(3000, 1000) {
            // Empty; the 1000 ms tick interval drives nothing.
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Restarting from onFinish turns the one-shot countdown into a loop that runs
                // until a handler cancels it.
                cancel();
                updateUI();
                start();
            }
        };
        getVoltageTimer.start();

        forgot_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                confirmDialog.setListener(new IConfirmDialog() {
                    @Override
                    public void onConfirmPressed() {
                        // commit writes the key removal synchronously before the other stored
                        // values are reset.
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.remove(SettingsActivity.BLE_DEVICE_KEY);
                        editor.commit();

                        getVoltageTimer.cancel();
                        // Resets the stored voltage, AES key and device type so later reads find
                        // no data about the paired device.
                        DefaultSettings.getInstance().saveBLEDeviceVoltage(getActivity(),0.0);
                        DefaultSettings.getInstance().setBLEDeviceAESKey(getActivity(),new byte[]{});
                        DefaultSettings.getInstance().setBLEDeviceType(getActivity(),BLEDeviceType.UNDEFINED);
                        dismiss();
                    }
                });
                // Any host that is not a PreferenceActivity throws ClassCastException here.
                confirmDialog.show(((PreferenceActivity)myContext).getFragmentManager(), ConfirmDialogFragment.TAG);

            }
        });



        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVoltageTimer.cancel();
                dismiss();
            }
        });


        // The first refresh runs at once, because the timer's first onFinish fires only after 3000
        // ms.
        updateUI();
		return v;
	}

    @Override
    public void onAttach(Activity activity) {
        // Kept before super.onAttach; reloading preferences here is what lets the no-arg
        // constructor work.
        myContext = activity;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        super.onAttach(activity);
    }

    private void updateUI(){
        // Checks run in order: below MIN_BLE_VOLTAGE shows the replace text in red, else exactly
        // zero shows a black dash, else the normal text in dark green.
        if(DefaultSettings.getInstance().getBLEDeviceVoltage(getActivity().getApplicationContext()) < DefaultSettings.MIN_BLE_VOLTAGE){
            device_battary_level.setText(getResources().getString(R.string.need_replace));
            device_battary_level.setTextColor(Color.RED);
        } else if(DefaultSettings.getInstance().getBLEDeviceVoltage(getActivity().getApplicationContext()) == 0){
            device_battary_level.setText("-");
            device_battary_level.setTextColor(Color.BLACK);
        } else {
            device_battary_level.setText(getResources().getString(R.string.norma));
            device_battary_level.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        }
    }




}
