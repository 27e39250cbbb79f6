package com.velneza.panicbuttonhd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.services.BLEService;
import com.velneza.panicbuttonhd.utils.ClientController;
import com.velneza.panicbuttonhd.utils.ElecorPultHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests: a fresh app state (Robolectric keeps static fields within
 * its sandbox), granted permissions, the server settings pointed at this machine, and the
 * service started and bound as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected FakeConsole console;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (getStatic(ClientController.class, "mInstance") != null) ClientController.getInstance().stop();
        setStatic(ClientController.class, "mInstance", null);
        setStatic(DefaultSettings.class, "mInstance", null);
        setStatic(BLEService.class, "_instance", null);
        setStatic(ElecorPultHelper.class, "mInstance", null);
        setStatic(ElecorPultHelper.class, "_pultList", new ArrayList<>());
        DefaultSettings.elecorPults.clear();
        // Nothing may reach the console address written in DefaultSettings: point it at this machine.
        DefaultSettings.getInstance().pultHost = "127.0.0.1";
        setStatic(MainActivity.class, "isConnectedToServer", false);
        setStatic(MainActivity.class, "currCntTrying", 0);
        MainActivity.panicButtonService = null;
        MainActivity.sendPingTimer = null;
        MainActivity.isInAlarmMode = false;
        MainActivity.isTryToSendAlarm = false;
        DefaultSettings.isTestMode = false;
        DefaultSettings.IsElenorApp = false;
        BLEService.delegate = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void closeConsole() throws Exception {
        if (getStatic(ClientController.class, "mInstance") != null) ClientController.getInstance().stop();
        if (console != null) console.close();
    }

    /** Starts a console socket and points serverIp/serverPort at it. */
    protected FakeConsole console() throws Exception {
        console = new FakeConsole();
        pointAt(console.port());
        return console;
    }

    protected void pointAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverIp", "127.0.0.1").putString("serverPort", String.valueOf(port)).commit();
    }

    /** Creates and starts PanicButtonService with the intent, and binds it for later bindService calls. */
    protected PanicButtonService startService(Intent intent) {
        PanicButtonService service = Robolectric.buildService(PanicButtonService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PanicButtonService.class), service.onBind(intent));
        return service;
    }

    protected MainActivity launch() throws InterruptedException {
        return launchController().get();
    }

    protected ActivityController<MainActivity> launchController() throws InterruptedException {
        startService(new Intent(app, PanicButtonService.class));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The advertising id is looked up on a background thread: waiting for it keeps the
        // packets' device id from racing the service's bind.
        waitFor(() -> !DefaultSettings.getInstance().getDeviceId().isEmpty());
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    /** MainActivity linked to a console that answered the version request with the given version. */
    protected MainActivity linked(int version) throws Exception {
        console();
        MainActivity activity = launch();
        pass(Duration.ofSeconds(5));
        if (await("AT+GTVER:Version") == null) throw new AssertionError("no version request");
        console.send("+RESP:GTVER," + version);
        waitFor(() -> DefaultSettings.getInstance().getPultVersion() == version);
        return activity;
    }

    /** The next packet from the app containing one of the tags, running the main looper meanwhile; null after the wait. */
    protected String await(long waitMillis, String... tags) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            String packet = console.next(10, tags);
            if (packet != null) return packet;
        }
        return null;
    }

    protected String await(String... tags) throws InterruptedException {
        return await(5000, tags);
    }

    /** The console accepts the alarm: field 4 of its GTTRI is 30. */
    protected void consoleAccepts() throws IOException {
        console.send("AT+GTTRI=X,0000,0000,1,30,0001");
    }

    /** MainActivity's panic button, once the version check has enabled it. */
    protected static View enabledButton(MainActivity activity) throws InterruptedException {
        View button = activity.findViewById(R.id.panicUpView);
        waitFor(button::isEnabled);
        return button;
    }

    /** One touch event of the given action on the view. */
    protected static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Presses the view, lets the time pass, then releases it. */
    protected static void hold(View view, Duration duration) {
        touch(view, MotionEvent.ACTION_DOWN);
        pass(duration);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** What the list shows for the preference: its row, bound as the ListView binds it. */
    protected static View row(PreferenceActivity activity, String key) {
        return activity.findPreference(key).getView(null, activity.getListView());
    }

    /** A tap on the preference's row in the list. */
    protected static void tap(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) list.performItemClick(null, i, i);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until the condition holds (network and background threads take real time); false after 5 s. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
