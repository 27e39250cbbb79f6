/*
 * Shows the app's settings screen and keeps each preference summary in step with the stored
 * values. On the first resume, init looks up the preference views, wires the click handlers and
 * fills the summaries from the default SharedPreferences. After that, every change reported to
 * onSharedPreferenceChanged runs UpdateSummary again. Server address and port are shown masked and
 * are edited through a lock dialog, which PreferenceDialogInit prepares and which writes the edit
 * box back when it is dismissed. The paired BLE device entry gets a click action and a badge only
 * when a device key is stored. Back opens MainActivity instead of the previous screen.
 */
package com.velneza.panicbuttonhd.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.enums.BLEDeviceType;
import com.velneza.panicbuttonhd.fragments.BLEDeviceInfoFragment;
import com.velneza.panicbuttonhd.fragments.BLESearchFragment;
import com.velneza.panicbuttonhd.utils.ChangeLogDialog;
import com.velneza.panicbuttonhd.view.BadgePreference;
import com.velneza.panicbuttonhd.view.LockEditTextPreference;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default preferences, assigned by init on the first onResume. This stays null before then, so
     * onResume must run init before anything reads it.
     */
    private SharedPreferences mSharedPreferences;
    Context _context;

    ListPreference useTrackerName;
    CheckBoxPreference isUseVibro;
    EditTextPreference gpsTimeout, gpsMinDistance;
    BadgePreference bleDevice;

    LockEditTextPreference serverIp, serverPort;

    private final String SERVER_IP = "serverIp";
    private final String SERVER_PORT = "serverPort";
    private final String TRACKER_TYPE = "trackerTypePref";
    private final String VERSION = "version";
    private final String CHANGELOG = "changelog";
    private final String IMEI = "imeiText";
    private final String ISUSEVIBRO = "isUseVibro";
    private final String GPSTIMEOUT = "gpsTimeout";
    private final String GPSMINDISTANCE = "gpsMinDistance";

    /**
     * Key of the stored BLE device. UpdateSummary treats a missing or empty value as no device
     * added.
     */
    public static String BLE_DEVICE_KEY = "BLEDeviceKey";
    public static String BLE_REMOVE_DEVICE_KEY = "BLERemoveDeviceKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on a fresh lookup of the default preferences, before init has set
        // mSharedPreferences. onResume registers the listener again and onPause removes it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.preference);

        _context = this;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// Any key change refreshes every summary, not only the one for the changed key.
    	UpdateSummary(sharedPreferences);
    }


    boolean isOpenLock = false;

    /**
     * Runs once, from onResume, after onCreate has inflated the preference XML, so findPreference
     * can resolve the keys. A key absent from the XML leaves its field null, and the later null
     * checks allow for that. The parameter shadows the _context field, and it is what the
     * changelog dialog receives.
     */
    private boolean init(final PreferenceActivity _context) {

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        useTrackerName = (ListPreference) findPreference(TRACKER_TYPE);
        serverIp = (LockEditTextPreference) findPreference(SERVER_IP);
        serverPort = (LockEditTextPreference) findPreference(SERVER_PORT);
        isUseVibro = (CheckBoxPreference) findPreference(ISUSEVIBRO);
        gpsTimeout = (EditTextPreference) findPreference(GPSTIMEOUT);
        gpsMinDistance = (EditTextPreference) findPreference(GPSMINDISTANCE);
        bleDevice = (BadgePreference) findPreference(BLE_DEVICE_KEY);

        Preference changelogPref = findPreference(CHANGELOG);

        // When unset, the vibration box starts checked.
        if (null != isUseVibro)
            isUseVibro.setChecked(mSharedPreferences.getBoolean(ISUSEVIBRO, true));

        UpdateSummary(mSharedPreferences);


        if (null != serverIp)
            serverIp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PreferenceDialogInit(serverIp, SERVER_IP, false);
                    // Returning false does not mark the click as handled.
                    return false;
                }
            });

        if (null != serverPort)
            serverPort.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // true selects numeric input, because this is the port.
                    PreferenceDialogInit(serverPort, SERVER_PORT, true);
                    return false;
                }
            });

        if (null != changelogPref) {
            changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ChangeLogDialog changeLog = new ChangeLogDialog(_context);
                    changeLog.show();
                    return false;
                }
            });
        }

        return true;
    }

    /**
     * Edit box of the most recently prepared lock dialog, shared by the IP and port dialogs.
     */
    EditText editValue;

    /**
     * Prepares the unlock dialog of a locked server field: fills the edit box with the stored
     * value and saves it back when the dialog closes. isNumber selects numeric input for the port;
     * otherwise text input. Unset, they show DefaultSettings' port and host, as the summary does.
     */
    private void PreferenceDialogInit(final LockEditTextPreference pref, final String settingKey, Boolean isNumber) {

        isOpenLock = true;

        Dialog dialog = pref.getDialog();

        // getDialog is null when the preference has no dialog open; then nothing is prefilled and
        // no save-on-dismiss is attached.
        if (null == dialog)
            return;

        editValue = (EditText) dialog.findViewById(R.id.dialogConfirmValue);

        editValue.setEnabled(true);
        if (isNumber) {
            editValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            editValue.setText(mSharedPreferences.getString(settingKey, Integer.toString(DefaultSettings.getInstance().pultPort)));
        } else {
            editValue.setInputType(InputType.TYPE_CLASS_TEXT);
            editValue.setText(mSharedPreferences.getString(settingKey, DefaultSettings.getInstance().pultHost));
        }

        // Any dismissal stores the edit box text, so the saved value is whatever the box holds
        // when it closes. The listener reads the shared editValue field at that moment, and the
        // most recently prepared dialog is the one that set it. commit() also fires
        // onSharedPreferenceChanged, which refreshes the masked summary.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != editValue) {
                    SharedPreferences.Editor edit = mSharedPreferences.edit();

                    // remove and then putString in one editor leaves the new text as the stored
                    // value.
                    edit.remove(settingKey);
                    edit.putString(settingKey, editValue.getText().toString());
                    edit.commit();

                    pref.setLock();
                }
            }
        });


    }


    /**
     * Rebuilds every summary from the given preferences. Server IP and port fall back to the
     * DefaultSettings host and port when unset and are shown masked. GPS timeout and minimum
     * distance show their raw text, which is empty when unset.
     */
    private void UpdateSummary(SharedPreferences sharedPreferences) {
        String ip = sharedPreferences.getString(SERVER_IP, DefaultSettings.getInstance().pultHost);

        if (null != serverIp)
            serverIp.setSummary(HideCharInStr(ip, 1));

        String port = sharedPreferences.getString(SERVER_PORT, Integer.toString(DefaultSettings.getInstance().pultPort));

        if (null != serverPort)
            serverPort.setSummary(HideCharInStr(port, 1));

        String _gpsTimeout = sharedPreferences.getString(GPSTIMEOUT, "");

        if (null != gpsTimeout)
            gpsTimeout.setSummary(_gpsTimeout);

        String _gpsMinDistance = sharedPreferences.getString(GPSMINDISTANCE, "");

        if (null != gpsMinDistance)
            gpsMinDistance.setSummary(_gpsMinDistance);

        String bleDeviceKey = sharedPreferences.getString(BLE_DEVICE_KEY, "");

        if (null != bleDevice) {
            // No stored key: generic title, no click action and no badge.
            if (bleDeviceKey.isEmpty()) {
                bleDevice.setTitle(getResources().getString(R.string.device_not_added));
                // Clearing the listener matters because an earlier call may have attached the
                // info-dialog handler.
                bleDevice.setOnPreferenceClickListener(null);
                bleDevice.setShowBadge(false);
            } else {
                // The title comes from the device type held in DefaultSettings, not from the
                // stored key.
                bleDevice.setTitle(DefaultSettings.getInstance().getBLEDeviceType(getApplicationContext()) == BLEDeviceType.AMULET_SOS ? "Amulet-SOS" : "Amulet");
                bleDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        BLEDeviceInfoFragment deviceInfoFragment = new BLEDeviceInfoFragment(getApplicationContext());
                        deviceInfoFragment.show(getFragmentManager(), BLESearchFragment.TAG);
                        return false;
                    }
                });

                bleDevice.setShowBadge(true);
            }
        }

        EditTextPreference version = (EditTextPreference) findPreference(VERSION);
        if (null != version)
            version.setSummary(GetVersion());

        EditTextPreference imei = (EditTextPreference) findPreference(IMEI);
        if (null != imei)
            imei.setSummary(DefaultSettings.getInstance().getDeviceId());

    }


    /**
     * Reads the versionName of this app's package and returns "-" when the lookup throws
     * NameNotFoundException.
     */
    private String GetVersion() {
        String versionName = "-";
        PackageManager manager = _context.getPackageManager();
        String packageName = _context.getPackageName();

        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return versionName;
    }

    // Masks every character of the string with '*'
    private String HideCharInStr(String _str, int character) {
        String newstr = "";

        // Output length equals input length: a stored port of 8080 shows as ****, and an empty
        // string gives an empty summary.
        for (int i = 0; i < _str.length(); i++) {
            newstr += "*";
        }

        return newstr;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // init runs only on the first resume; later resumes reuse the preference references it
        // found.
        if (null == mSharedPreferences) {
            init(this);
        }

        // Re-registers after onPause removed the listener, then refreshes the summaries to pick up
        // changes made while paused.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        UpdateSummary(mSharedPreferences);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // mSharedPreferences is already set here, because onResume runs before onPause.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back launches MainActivity and finishes this screen rather than returning to whatever
        // opened it.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }
}
