/*
 * Tests the settings screens opened from MainActivity's menu. Rows are masked and locked, and a
 * row's edit dialog opens only after a long hold on its lock icon. The tests also cover preference
 * summaries, the console-type choice that fills in the server address and port, the device id that
 * is saved once, and the lock-screen window flags. Tests change SharedPreferences and the
 * DefaultSettings singleton before launching, and some drive the main activity's lifecycle around
 * the settings activity.
 */
package com.velneza.panicbuttonhd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneza.panicbuttonhd.AppTest;
import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The settings screens, the device id and the lock-screen mode. */
public class SettingsTest extends AppTest {

    /**
     * Returns the default preferences, the store the preference screens read and write.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Opens the settings from MainActivity's menu, as the user does. */
    private <T extends Activity> T openSettings(MainActivity main, Class<T> expected) {
        // clickMenuItem only records the intent. The test checks where it points, then builds and
        // fully sets up that activity from the same intent.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void holdLock(View row) {
        // A two-second hold on the lock icon toggles the row's lock, so holding twice locks it
        // again.
        hold(row.findViewById(R.id.lock_icon), Duration.ofSeconds(2));
    }

    private static String summary(PreferenceActivity activity, String key) {
        CharSequence summary = activity.findPreference(key).getSummary();
        // A missing summary stays null, so tests can assert that a summary is absent.
        return summary == null ? null : summary.toString();
    }

    @Test
    public void serverPortIsEditedAfterUnlockingAndTheServiceReconnectsToIt() throws Exception {
        console();
        // The service is first aimed at a port that is not the console's, either 1 or 2, so the
        // single console connection at the end can only come from the edited port.
        pointAt(console.port() == 1 ? 2 : 1);
        // serverIp unset: DefaultSettings' host is used (127.0.0.1 in the tests).
        prefs().edit().remove("serverIp").putString("gpsTimeout", "4").putString("BLEDeviceKey", "00:11:22:33:44:55").commit();
        ActivityController<MainActivity> mainController = launchController();
        // The device id arrives asynchronously, and the imeiText summary is read from it, so the
        // test waits for it first.
        waitFor(() -> !DefaultSettings.getInstance().getDeviceId().isEmpty());

        SettingsActivity settings = openSettings(mainController.get(), SettingsActivity.class);
        // Pausing and stopping the main activity mirrors the system moving it behind the settings
        // screen.
        mainController.pause().stop();

        // Unset address: DefaultSettings' host, masked to its length; the port is masked too.
        assertEquals("*********", summary(settings, "serverIp"));
        assertEquals("*", summary(settings, "serverPort"));
        assertEquals("4", summary(settings, "gpsTimeout"));
        assertEquals("1.0", summary(settings, "version"));
        assertEquals(DefaultSettings.getInstance().getDeviceId(), summary(settings, "imeiText"));
        TextView badgeTitle = row(settings, "BLEDeviceKey").findViewById(android.R.id.title);
        assertEquals("Amulet", badgeTitle.getText().toString());
        // Index 2 of the compound drawables is the end drawable, the badge beside the title, and
        // its bounds must be 24 wide.
        assertEquals(24, badgeTitle.getCompoundDrawables()[2].getBounds().width());

        View port = row(settings, "serverPort");
        port.performClick();
        // While the row is locked, a click opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        holdLock(port);
        assertEquals(R.drawable.lock_open, shadowOf(((ImageView) port.findViewById(R.id.lock_icon)).getDrawable()).getCreatedFromResId());
        port.performClick();
        // After unlocking, the click opens the edit dialog, pre-filled with the stored port and
        // set to numeric input.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText value = dialog.findViewById(R.id.dialogConfirmValue);
        assertEquals("1", value.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, value.getInputType());
        value.setText(String.valueOf(console.port()));
        // Dismissing the dialog is enough to store the typed value. idle runs the save the
        // dismissal posts.
        dialog.dismiss();
        idle();

        assertEquals(String.valueOf(console.port()), prefs().getString("serverPort", ""));
        // replaceAll with "." turns every character into a star, so a port such as 40123 is shown
        // as five stars.
        assertEquals(String.valueOf(console.port()).replaceAll(".", "*"), summary(settings, "serverPort"));
        // Locked again: a click opens nothing new.
        port.performClick();
        // The latest dialog is still the one from the edit, which shows that saving locked the row
        // again.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // The unset address shows DefaultSettings' host, so closing its dialog keeps that server.
        View address = row(settings, "serverIp");
        holdLock(address);
        address.performClick();
        Dialog addressDialog = ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", ((EditText) addressDialog.findViewById(R.id.dialogConfirmValue)).getText().toString());
        addressDialog.dismiss();
        idle();
        // Dismissing the address dialog writes the fallback host into serverIp, so the stored
        // value no longer depends on the default.
        assertEquals("127.0.0.1", prefs().getString("serverIp", ""));

        settings.onBackPressed();
        // Back from settings starts MainActivity explicitly and finishes the settings screen.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        mainController.restart().resume();
        // Robolectric reports the service disconnected on unbind, which Android does not; the
        // next resume finds it bound again and reconnects.
        idle();
        mainController.pause().resume();
        // The console counts its connections, so exactly one means a single connection reached the
        // newly edited port.
        assertTrue(waitFor(() -> console.connections.get() == 1));
    }

    @Test
    public void holdingTheLockAgainLocksTheRow() throws Exception {
        console();
        MainActivity main = launch();
        SettingsActivity settings = openSettings(main, SettingsActivity.class);
        View address = row(settings, "serverIp");

        holdLock(address);
        // The second hold returns the row to locked, so the click that follows opens nothing and
        // the icon is closed again.
        holdLock(address);
        address.performClick();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(R.drawable.lock_closed, shadowOf(((ImageView) address.findViewById(R.id.lock_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changeLogRowShowsTheChangeLog() throws Exception {
        console();
        SettingsActivity settings = openSettings(launch(), SettingsActivity.class);

        // Tapping the changelog row opens an AlertDialog whose message is the changelog text.
        tap(settings, "changelog");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.changelog_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void consoleModeTakesTheChosenConsolesAddress() throws Exception {
        console();
        // The static IsElenorApp flag makes the settings menu item open SettingsElecorActivity
        // instead.
        DefaultSettings.IsElenorApp = true;
        MainActivity main = launch();
        // pultPort is set on the singleton so that choosing a console type gives the test
        // console's port.
        DefaultSettings.getInstance().pultPort = console.port();
        // A stored type that matches no known console makes the summary show not_specified.
        prefs().edit().putString("pultTypePref", "unknown-console").commit();

        SettingsElecorActivity settings = openSettings(main, SettingsElecorActivity.class);
        // Opening this screen turns both tracker options off, turns console use on, and leaves
        // serverPort at 8000 until a type is chosen.
        assertFalse(prefs().getBoolean("isUseTracker", true));
        assertFalse(prefs().getBoolean("isUsePhTracker", true));
        assertTrue(prefs().getBoolean("isUsePult", false));
        assertEquals(settings.getString(R.string.not_specified), summary(settings, "pultTypePref"));
        assertEquals("8000", prefs().getString("serverPort", ""));

        tap(settings, "pultTypePref");
        // performItemClick on position 0 picks the first console type in the list.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();

        // Choosing a type stores its name and copies its address and port into serverIp and
        // serverPort.
        assertEquals("ELECOR", prefs().getString("pultTypePref", ""));
        assertEquals("Elecor", summary(settings, "pultTypePref"));
        assertEquals("127.0.0.1", prefs().getString("serverIp", ""));
        assertEquals(String.valueOf(console.port()), prefs().getString("serverPort", ""));
        // The type is looked up ignoring case.
        prefs().edit().putString("pultTypePref", "elecor").commit();
        assertEquals("Elecor", summary(settings, "pultTypePref"));
    }

    @Test
    public void deviceIdIsTheAdvertisingIdSavedOnceAndReused() throws Exception {
        console();
        launch();
        SharedPreferences saved = app.getSharedPreferences(DefaultSettings.PREFERENCE_FILE_KEY, 0);
        // The id is written asynchronously into DefaultSettings' own preference file, not the
        // default one.
        assertTrue(waitFor(() -> saved.contains(DefaultSettings.PREFERENCE_DEVICE_ID_KEY)));
        String id = saved.getString(DefaultSettings.PREFERENCE_DEVICE_ID_KEY, "");
        // The saved id must be exactly 15 uppercase hexadecimal characters.
        assertTrue(id, id.matches("[0-9A-F]{15}"));

        // Clearing the singleton by reflection imitates a fresh start of the app. The sleep and
        // idle give any background lookup time to finish, so an unchanged id shows the saved one
        // was reused.
        setStatic(DefaultSettings.class, "mInstance", null); // a later start of the app
        launch();
        Thread.sleep(200);
        idle();

        assertEquals(id, DefaultSettings.getInstance().getDeviceId());
    }

    @Test
    public void mainScreenCreatedAgainBeforeTheIdArrivesLooksItUpOnce() {
        List<Runnable> lookups = new ArrayList<>();
        // The executor override queues AsyncTask work without running it, so the id lookup never
        // finishes during this test.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);

        // Two creates leave one queued lookup, because the second create sees a lookup already
        // pending.
        Robolectric.buildActivity(MainActivity.class).create();
        Robolectric.buildActivity(MainActivity.class).create();

        assertEquals(1, lookups.size());
    }

    @Test
    public void lockScreenModeShowsOverTheLockScreenAndKeepsTheScreenOn() throws Exception {
        console();
        prefs().edit().putBoolean("lock_screen_mode", true).commit();
        ActivityController<MainActivity> controller = launchController();
        // The mask holds both flags, and the bitwise and isolates them from any other window
        // flags.
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flags, controller.get().getWindow().getAttributes().flags & flags);

        prefs().edit().putBoolean("lock_screen_mode", false).commit();
        // Resuming reads the preference again and clears both flags when it is false.
        controller.pause().resume();

        assertEquals(0, controller.get().getWindow().getAttributes().flags & flags);
    }
}
