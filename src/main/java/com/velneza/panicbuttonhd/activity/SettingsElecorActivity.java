/*
 * Shows the settings screen for console mode, where the selected console type decides the server
 * address and port. On the first resume, init switches both tracker flags off and the console flag
 * on, fills the console-type list from the console pairs in DefaultSettings, and fills the
 * summaries. UpdateSummary resolves the chosen type to a console, makes it the active one through
 * ElecorPultHelper and writes its IP and port into the preferences. Every preference change
 * reported to onSharedPreferenceChanged runs UpdateSummary again. The listener is registered in
 * onCreate and onResume and removed in onPause.
 */
package com.velneza.panicbuttonhd.activity;

import android.app.Activity;
import android.content.Context;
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

import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.model.ElecorPult;
import com.velneza.panicbuttonhd.model.ElecorPultType;
import com.velneza.panicbuttonhd.utils.ChangeLogDialog;
import com.velneza.panicbuttonhd.utils.ElecorPultHelper;

import java.util.List;

import org.apache.http.NameValuePair;

public class SettingsElecorActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences mSharedPreferences;
	Context _context;

    ListPreference usePultName;
	CheckBoxPreference isUseVibro;
	EditTextPreference gpsTimeout, gpsMinDistance;

	private final String SERVER_IP = "serverIp";
	private final String SERVER_PORT = "serverPort";

	private final String IS_USE_TRACKER = "isUseTracker";
	private final String IS_USE_PULT = "isUsePult";
  private final String ISUSEPHTRACKER = "isUsePhTracker";
    private final String PULT_TYPE = "pultTypePref";

	private final String GPSTIMEOUT = "gpsTimeout";
	private final String GPSMINDISTANCE = "gpsMinDistance";

	private final String VERSION = "version";
	private final String CHANGELOG = "changelog";
	private final String IMEI = "imeiText";
	private final String ISUSEVIBRO = "isUseVibro";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(this).
				registerOnSharedPreferenceChangeListener(this);
			addPreferencesFromResource(R.xml.preference_elecor);

		_context = this;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		if (key == PULT_TYPE) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();

			editor.commit();
		}

		// Refreshes the summaries and rewrites the server address for whatever console type is now
		// stored.
		UpdateSummary(sharedPreferences);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (null == mSharedPreferences) {
			init(this);
		}

		// Unlike the main settings screen, later resumes do not refresh the summaries here; only
		// init's first call and preference changes do.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Each pair's name becomes the entry shown and its value the stored entry value, at the same
	 * index, so three pairs give two three-element arrays. usePultName must be looked up before
	 * this runs.
	 */
	private void AddPultType() {

		ElecorPultHelper.getInstance();
		List<NameValuePair> pultTypes = DefaultSettings.getInstance().elecorPults;
		String[] nameValues = new String[pultTypes.size()];
		String[] values = new String[pultTypes.size()];

		for (int i = 0; i < pultTypes.size(); i++) {
			nameValues[i] = pultTypes.get(i).getName();
			values[i] = pultTypes.get(i).getValue();
		}

		usePultName.setEntries(nameValues);
		usePultName.setEntryValues(values);
	}

	/**
	 * Forces console mode on the first resume: both tracker flags off and the console flag on,
	 * committed before the list and summaries are built.
	 */
	private boolean init(PreferenceActivity activity) {

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(IS_USE_TRACKER, false);
		editor.putBoolean(ISUSEPHTRACKER, false);
		editor.putBoolean(IS_USE_PULT, true);
		editor.commit();

		usePultName = (ListPreference) findPreference(PULT_TYPE);

		isUseVibro = (CheckBoxPreference) findPreference(ISUSEVIBRO);

		gpsTimeout = (EditTextPreference) findPreference(GPSTIMEOUT);
		gpsMinDistance = (EditTextPreference) findPreference(GPSMINDISTANCE);

		Preference changelogPref = findPreference(CHANGELOG);

		AddPultType();

		if (null == mSharedPreferences) {
			return false;
		}

		if (null != isUseVibro) {
			// When unset, the vibration box starts checked.
			isUseVibro.setChecked(mSharedPreferences.getBoolean(ISUSEVIBRO, true));
		}

		UpdateSummary(mSharedPreferences);

		changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				ChangeLogDialog changeLog = new ChangeLogDialog((Activity) _context);
				changeLog.show();
				return false;
			}
		});

		DefaultSettings.getInstance().isAlarmPhTrackerMode = null;

		return true;
	}


	private void UpdateSummary(SharedPreferences sharedPreferences) {

		// With no stored type, the lookup uses "elecor".
		String type = sharedPreferences.getString(PULT_TYPE, "elecor");

		// The console found here also becomes the active tracker, so just refreshing the screen
		// switches the active console to the stored type.
		ElecorPult pult = ElecorPultHelper.GetPult(ElecorPultType.getType(type));
		ElecorPultHelper.SetActualTracker(pult);

		if (null != usePultName) {
      // Falls back to the "not specified" string for the summary.
      usePultName.setSummary(ElecorPultHelper.GetName(pult.type(), getString(R.string.not_specified)));
    }

    // Server address and port follow the selected console type
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(SERVER_IP, pult.ip());
    editor.putString(SERVER_PORT, String.valueOf(pult.port()));
    // While this activity is registered, the commit triggers onSharedPreferenceChanged and one
    // more UpdateSummary. That pass writes the same values, and an unchanged value does not notify
    // listeners, so it stops there.
    editor.commit();

    String _gpsTimeout = sharedPreferences.getString(GPSTIMEOUT, "");

		if (null != gpsTimeout)
			gpsTimeout.setSummary(_gpsTimeout);

		String _gpsMinDistance = sharedPreferences.getString(GPSMINDISTANCE, "");

		if (null != gpsMinDistance)
			gpsMinDistance.setSummary(_gpsMinDistance);

		EditTextPreference version = (EditTextPreference) findPreference(VERSION);
		if (null != version)
			version.setSummary(GetVersion());

		EditTextPreference imei = (EditTextPreference) findPreference(IMEI);
		if (null != imei)
			imei.setSummary(DefaultSettings.getInstance().getDeviceId());

	}

	/**
	 * Same lookup as the main settings screen: versionName, or "-" when the package is not found.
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
}
