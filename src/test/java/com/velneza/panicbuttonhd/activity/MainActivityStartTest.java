/*
 * Tests MainActivity's start-up in three situations: the console cannot be reached, the screen is
 * paused and resumed repeatedly, and location permission is denied. Each test sets up preferences
 * or Robolectric shadows before launching. It then checks the service that was started, the static
 * MainActivity fields holding the service and the ping timer, any dialogs shown and the state of
 * the views.
 */
package com.velneza.panicbuttonhd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.velneza.panicbuttonhd.AppTest;
import com.velneza.panicbuttonhd.PanicButtonService;
import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.fragments.PermissionFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.time.Duration;

public class MainActivityStartTest extends AppTest {

    @Test
    public void startsServiceAsksForGpsAndShowsNoConnectionWhileNoConsoleAnswers() throws Exception {
        // Binding to port 0 makes the OS pick a free port, and the try block closes the socket
        // again, so the port is left with nothing listening and any connection to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The app is aimed at the closed port before launch, so the connection attempts made at
        // start-up all fail.
        pointAt(closedPort);
        // With the GPS provider off, start-up shows its GPS-disabled dialog, which is checked just
        // below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        MainActivity activity = launch();

        // getNextStartedService takes the first recorded start intent, so this requires
        // PanicButtonService to be the first service the launch starts.
        assertEquals(PanicButtonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(MainActivity.panicButtonService);
        assertNotNull(MainActivity.sendPingTimer);
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gpsIsDisabled), shadowOf(gpsOff).getTitle().toString());

        // Simulated time is moved on so the connection check has a chance to fail. waitFor then
        // polls, because the warning may be set only after the check reports back.
        pass(Duration.ofSeconds(5));
        TextView warning = activity.findViewById(R.id.warningText);
        assertTrue(waitFor(() -> warning.getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.no_connection), warning.getText().toString());
        // While the console is unreachable, the panic button view must stay disabled.
        assertFalse(activity.findViewById(R.id.panicUpView).isEnabled());
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number by default, so this collects every
     * live Timer thread in the JVM, including threads from earlier tests.
     */
    private static List<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toList());
    }

    @Test
    public void everyResumeKeepsOneConnectionCheck() throws Exception {
        console();
        ActivityController<MainActivity> controller = launchController();
        // The snapshot taken before the lifecycle changes lets only threads created by the resumes
        // be counted.
        List<Thread> before = timerThreads();

        // A cancelled Timer's thread ends, so exactly one new thread after two pause/resume cycles
        // shows that each pause or resume drops the previous connection check. The waitFor allows
        // the cancelled threads time to exit.
        controller.pause().resume();
        controller.pause().resume();

        assertTrue(waitFor(() -> timerThreads().stream().filter(thread -> !before.contains(thread)).count() == 1));
    }

    @Test
    public void withoutLocationPermissionTheStepsComeFirst() throws Exception {
        console();
        // Denying both location permissions makes the launch show PermissionFragment instead of
        // starting the service.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        MainActivity activity = launch();

        PermissionFragment step = (PermissionFragment) activity.getSupportFragmentManager().findFragmentByTag(PermissionFragment.TAG);
        assertEquals(activity.getString(R.string.permission_text), ((TextView) step.getView().findViewById(R.id.messageText)).getText().toString());
        // No ping timer is scheduled while the permission steps are still on screen.
        assertNull(MainActivity.sendPingTimer);
        // The next button is what fires the runtime permission request that is recorded below.
        step.getView().findViewById(R.id.nextBtn).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A new int array is filled with zeros, and PERMISSION_GRANTED is 0, so this array reports
        // every requested permission as granted.
        int[] granted = new int[asked.length];
        // Robolectric does not deliver permission results on its own, so the callback is called
        // directly with the recorded request code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);

        // Once the grant arrives, the start-up that was held back runs: the ping timer exists and
        // the service is started.
        assertNotNull(MainActivity.sendPingTimer);
        assertEquals(PanicButtonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
