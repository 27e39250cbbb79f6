/*
 * Tests the paired keyfob as seen from settings: the keyfob row's title and badge, and the info
 * dialog whose battery level follows the saved voltage. It also covers forgetting the fob after
 * the screen is recreated, and the low-battery notification at launch. pairedFob writes the
 * pairing state the tests rely on: the device key in the default preferences, plus the type, an
 * AES key and a voltage through DefaultSettings.
 */
package com.velneza.panicbuttonhd.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.velneza.panicbuttonhd.AppTest;
import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.activity.SettingsActivity;
import com.velneza.panicbuttonhd.enums.BLEDeviceType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The paired keyfob's info, forgetting it, and the low-battery notification. */
public class KeyfobInfoTest extends AppTest {

    /**
     * The voltage sets the shown level: 2.7 reads as norma and 2.6 as need_replace.
     */
    private void pairedFob(double voltage) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BLEDeviceKey", "00:11:22:33:44:55").commit();
        DefaultSettings.getInstance().setBLEDeviceType(app, BLEDeviceType.AMULET_SOS);
        DefaultSettings.getInstance().setBLEDeviceAESKey(app, new byte[]{1, 2, 3, 4});
        DefaultSettings.getInstance().saveBLEDeviceVoltage(app, voltage);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void keyfobRowShowsTheBatteryAndForgetsTheDevice() throws Exception {
        console();
        pairedFob(2.7);
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent that the menu click recorded.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SettingsActivity settings = controller.get();
        View row = row(settings, "BLEDeviceKey");
        assertEquals("Amulet-SOS", text(row, android.R.id.title));
        // Index 2 of the compound drawables is the end drawable, the badge beside the row title.
        assertNotNull(((TextView) row.findViewById(android.R.id.title)).getCompoundDrawables()[2]);

        tap(settings, "BLEDeviceKey");
        // The info dialog is added by a fragment transaction, so running pending transactions now
        // lets findFragmentByTag find it.
        settings.getFragmentManager().executePendingTransactions();
        View info = settings.getFragmentManager().findFragmentByTag(BLEDeviceInfoFragment.TAG).getView();
        assertEquals("Amulet-SOS", text(info, R.id.device_title));
        assertEquals(settings.getString(R.string.norma), text(info, R.id.device_battary_level));

        DefaultSettings.getInstance().saveBLEDeviceVoltage(app, 2.6);
        // The info dialog refreshes on a timer, so three simulated seconds let it pick up the
        // lower voltage.
        pass(Duration.ofSeconds(3));
        assertEquals(settings.getString(R.string.need_replace), text(info, R.id.device_battary_level));

        // The screen turns: the system recreates the settings and the dialog.
        controller.recreate();
        settings = controller.get();
        // After recreation the fragment is restored on the new activity, so it is looked up again.
        // The old view belongs to the destroyed activity.
        settings.getFragmentManager().executePendingTransactions();
        info = settings.getFragmentManager().findFragmentByTag(BLEDeviceInfoFragment.TAG).getView();
        info.findViewById(R.id.forgot_device).performClick();
        settings.getFragmentManager().executePendingTransactions();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the forget, and idle runs the work that follows it.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        SharedPreferences saved = app.getSharedPreferences(DefaultSettings.PREFERENCE_FILE_KEY, 0);
        // Forgetting removes the device key, sets the voltage to 0, stores an empty AES key
        // string, resets the type to UNDEFINED and retitles the row.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("BLEDeviceKey"));
        assertEquals(0, DefaultSettings.getInstance().getBLEDeviceVoltage(app), 0);
        assertEquals("", saved.getString(DefaultSettings.BLE_DEVICE_AES_KEY, null));
        assertEquals(BLEDeviceType.UNDEFINED, DefaultSettings.getInstance().getBLEDeviceType(app));
        assertEquals(settings.getString(R.string.device_not_added), settings.findPreference("BLEDeviceKey").getTitle().toString());
    }

    @Test
    public void lowFobBatteryIsNotifiedAtStart() throws Exception {
        console();
        pairedFob(2.6);

        launch();

        // getNotification(0) returns the notification posted with id 0 and no tag.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The notification text joins the battery_charge and need_replace strings with " - ".
        assertEquals(app.getString(R.string.battery_charge) + " - " + app.getString(R.string.need_replace),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
