/*
 * Holds app-wide settings in one lazily created instance, backed by the private "panicButtonPref"
 * preferences file, which stores the device id and the paired BLE device's voltage, type and AES
 * key. The preferences handle in sharedPref is shared by all these methods. setMainActivity always
 * loads it, while the context-taking accessors load it only if it is still missing.
 * setMainActivity also starts a background lookup of the advertising id, which is trimmed and
 * stored as the device id. The alarm time, BLE-alarm flag and pult version live only in memory.
 */
package com.velneza.panicbuttonhd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.velneza.panicbuttonhd.activity.SettingsActivity;
import com.velneza.panicbuttonhd.enums.BLEDeviceType;
import com.velneza.panicbuttonhd.utils.CharUtil;
import com.velneza.panicbuttonhd.utils.CryptoHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DefaultSettings {
    public static final String PREFERENCE_FILE_KEY = "panicButtonPref";
    public static final String PREFERENCE_DEVICE_VOLTAGE_KEY = "deviceVoltage";
    public static final String PREFERENCE_DEVICE_ID_KEY = "deviceId";
    public static final String BLE_DEVICE_TYPE_KEY = "BLEDeviceTypeKey";
    public static final String BLE_DEVICE_AES_KEY = "BLEDeviceAESKey";
    public static List<NameValuePair> paymentTraker = new ArrayList<NameValuePair>();
    public static List<NameValuePair> elecorPults = new ArrayList<NameValuePair>();
    public static Boolean IsElenorApp = false;
    public static double MIN_BLE_VOLTAGE = 2.7;
    public static boolean isTestMode = false;
    public int PHOENIX_VERSION_HD_MIN = 52;
    public String pultHost = "203.0.113.11";
    public int pultPort = 8092;
    public Boolean isAlarmPhTrackerMode = null;
    /**
     * Looks up the advertising id off the main thread, as the Play services client requires, then
     * saves a shortened form of it as the device id.
     */
    AsyncTask<Void, Void, String> getAdvertisingIdTask = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {

            AdvertisingIdClient.Info idInfo = null;
            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Every lookup failure is only printed, leaving idInfo null.
                e.printStackTrace();
            }
            String advertId = null;
            try {
                // Any failure here or above leaves advertId null, which onPostExecute treats as no
                // id.
                advertId = idInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return advertId;
        }

        @Override
        protected void onPostExecute(String AdvertId) {
            // No advertising id available
            if (AdvertId == null) {
                return;
            }
            // Example: "38400000-8cf0-11bd-b23e-10b96e40000d" loses its dashes, is cut to the
            // first 15 characters "384000008cf011b", and is saved as "384000008CF011B".
            String deviceId = AdvertId.replace("-", "");
            deviceId = deviceId.substring(0, 15);
            // onPostExecute runs on the main thread, and saveDeviceId writes through the
            // sharedPref that setMainActivity loaded before starting the task.
            saveDeviceId(deviceId.toUpperCase());
        }

    };
    private SharedPreferences sharedPref;
    private Activity _context;
    private Long _lastSendAlarmTime;
    private boolean _isBLEAlarm;

    protected DefaultSettings() {
        // Seconds since the epoch minus 100, so the last alarm reads as sent 100 seconds before
        // the instance was made; for example, creation at 5,000 s gives 4,900.
        _lastSendAlarmTime = System.currentTimeMillis() / 1000 - 100;
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DefaultSettings getInstance() {
        if (mInstance == null) {
            mInstance = new DefaultSettings();
        }
        return mInstance;
    }


    private static DefaultSettings mInstance = null;

    /**
     * Stays -1 until setPultVersion stores a value.
     */
    private int _pultVersion = -1;

    public int getPultVersion() {
        return _pultVersion;
    }

    public void setPultVersion(int pultVersion) {
        this._pultVersion = pultVersion;
    }

    /**
     * Needs sharedPref already loaded by setMainActivity or a context-taking accessor, and returns
     * "" until the advertising id has been saved.
     */
    public String getDeviceId() {
        return getSavedDeviceId().toUpperCase();
    }

    /**
     * Loads sharedPref from ctx if it is missing, then reads the same stored id.
     */
    public String getDeviceIdWithCtx(Context ctx) {
        return getSavedDeviceIdWithContext(ctx).toUpperCase();
    }

    public Long getLastSendAlarmTime() {
        return _lastSendAlarmTime;
    }

    public void setLastSendAlarmTime(Long _lastSendAlarmTime) {
        this._lastSendAlarmTime = _lastSendAlarmTime;
    }

    public boolean isBLEAlarm() {
        return _isBLEAlarm;
    }

    public void setBLEAlarm(boolean _isBLEAlarm) {
        this._isBLEAlarm = _isBLEAlarm;
    }

    public void saveBLEDeviceVoltage(Context ctx, double voltage){
        if (sharedPref == null)
            sharedPref = ctx.getSharedPreferences(PREFERENCE_FILE_KEY,ctx.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored as a float, so the value read back is rounded to float precision; commit writes
        // synchronously.
        editor.putFloat(PREFERENCE_DEVICE_VOLTAGE_KEY, (float)voltage);
        editor.commit();
    }

    public double getBLEDeviceVoltage(Context ctx){
        if (sharedPref == null)
            sharedPref = ctx.getSharedPreferences(PREFERENCE_FILE_KEY,ctx.MODE_PRIVATE);

        // Returns 0 when no voltage has been saved yet.
        return sharedPref.getFloat(PREFERENCE_DEVICE_VOLTAGE_KEY, 0);
    }

    public boolean isBLEDeviceKeyExists(Context ctx){
        // Reads the default preferences, not panicButtonPref, and counts a missing key the same as
        // an empty string.
        return !PreferenceManager.getDefaultSharedPreferences(ctx).getString(SettingsActivity.BLE_DEVICE_KEY, "").isEmpty();
    }

    public BLEDeviceType getBLEDeviceType(Context ctx){
        if (sharedPref == null)
            sharedPref = ctx.getSharedPreferences(PREFERENCE_FILE_KEY,ctx.MODE_PRIVATE);

        // Stored as the enum's toString and parsed back by toEnum; AMULET is used when nothing is
        // stored.
        return  BLEDeviceType.toEnum(sharedPref.getString(BLE_DEVICE_TYPE_KEY, BLEDeviceType.AMULET.toString()));
    }

    public void setBLEDeviceType(Context ctx, BLEDeviceType type){
        if (sharedPref == null)
            sharedPref = ctx.getSharedPreferences(PREFERENCE_FILE_KEY,ctx.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(BLE_DEVICE_TYPE_KEY, type.toString());
        editor.commit();
    }

    public void setBLEDeviceAESKey(Context ctx, byte [] key){
        if (sharedPref == null)
            sharedPref = ctx.getSharedPreferences(PREFERENCE_FILE_KEY,ctx.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Saved as a hex string, which getBLEDeviceAESKey decodes back to bytes.
        editor.putString(BLE_DEVICE_AES_KEY, CharUtil.byteArrayToHex(key));
        editor.commit();
    }

    public byte [] getBLEDeviceAESKey(Context ctx){
        if (sharedPref == null)
            sharedPref = ctx.getSharedPreferences(PREFERENCE_FILE_KEY,ctx.MODE_PRIVATE);

        String deviceKey = sharedPref.getString(BLE_DEVICE_AES_KEY, "");
        // With a saved key, its bytes go through CryptoHelper.generateNewKey; with none, the fixed
        // CryptoHelper.AES_key is returned.
        return !deviceKey.isEmpty() ? CryptoHelper.generateNewKey(CharUtil.hexStringToByteArray(deviceKey)) : CryptoHelper.AES_key;
    }

    public void setMainActivity(Activity mainAct) {
        _context = mainAct;
        // Replaces any handle loaded earlier from another context.
        sharedPref = _context.getSharedPreferences(
                PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        // The id arrives asynchronously, so getDeviceId can still return "" right after this call.
        // The task runs at most once, so a later call while the id is still missing leaves it.
        if (getSavedDeviceId().equalsIgnoreCase("") && getAdvertisingIdTask.getStatus() == AsyncTask.Status.PENDING) {
            getAdvertisingIdTask.execute();
        }
    }

    public Activity getMainContext() {
        return _context;
    }

    private void saveDeviceId(String deviceId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREFERENCE_DEVICE_ID_KEY, deviceId);
        editor.commit();
    }

    private String getSavedDeviceId() {
        // sharedPref must already be non-null here; unlike the context variant, this method does
        // not load it.
        return sharedPref.getString(PREFERENCE_DEVICE_ID_KEY, "");
    }

    private String getSavedDeviceIdWithContext(Context context) {
        if (sharedPref == null)
            sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY,
                    context.MODE_PRIVATE);

        return sharedPref.getString(PREFERENCE_DEVICE_ID_KEY, "");
    }
}
