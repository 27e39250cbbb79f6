/*
 * Runs PanicButtonService under Robolectric and checks what it shows and schedules. The tests
 * cover the text of its foreground notification before and after a start that carries the keyfob
 * alarm extra, and the alarm that restarts it one second after its task is removed. They also
 * check that a repeated start leaves exactly one location listener, and that the Exit menu item of
 * MainActivity stops the service and finishes the activity. Tests that start the service call
 * console() first.
 */
package com.velneza.panicbuttonhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.velneza.panicbuttonhd.activity.MainActivity;
import com.velneza.panicbuttonhd.constants.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

/** The foreground notification, the restart after the task is removed, and Exit. */
public class PanicButtonServiceTest extends AppTest {

    /**
     * Reads the text of the last notification passed to startForeground; it fails with a
     * NullPointerException if the service has not posted one.
     */
    private static String notificationText(PanicButtonService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notificationSaysStandbyAndAlarmSentAfterAKeyfobStart() throws Exception {
        console();
        PanicButtonService service = startService(new Intent(app, PanicButtonService.class));
        assertEquals(app.getString(R.string.standby_panic_btn), notificationText(service));

        // startId 2 makes this a second start of the already running service, as the system would
        // deliver it.
        service.onStartCommand(new Intent(app, PanicButtonService.class).putExtra(AppConstants.BLEIntentExtrasAlarmKey, true), 0, 2);

        assertEquals(app.getString(R.string.sendedAlarm), notificationText(service));
    }

    @Test
    public void removedTaskRestartsTheServiceOneSecondLater() {
        // The service is only created, not started, so any alarm found afterwards comes from
        // onTaskRemoved alone.
        PanicButtonService service = Robolectric.buildService(PanicButtonService.class).create().get();

        service.onTaskRemoved(new Intent());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // Robolectric's clock does not move on its own, so the trigger is exactly one second after
        // the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        assertEquals(PanicButtonService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The PendingIntent that restarts the service must be immutable.
        assertTrue(shadowOf(alarm.operation).isImmutable());
    }

    @Test
    public void secondStartTakesOverThePositionUpdates() throws Exception {
        console();
        PanicButtonService service = startService(new Intent(app, PanicButtonService.class));
        service.sendStart(false, false);
        idle();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // One start with position updates registers one listener.
        assertEquals(1, locations.getLocationUpdateListeners().size());

        // The second start must replace the listener rather than add one, so the count stays at
        // one.
        service.onStartCommand(new Intent(app, PanicButtonService.class), 0, 2);
        idle();
        assertEquals(1, locations.getLocationUpdateListeners().size());

        service.stopPositionUpdates();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void exitStopsTheServiceAndFinishes() throws Exception {
        console();
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_exit);

        // The stop request recorded by the shadow application must name PanicButtonService.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(PanicButtonService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
