/*
 * Tests how GPS fixes flow once an alarm is raised. The alarm message carries the last known fix,
 * and the location request is built from the GPS preferences. Later fixes become position reports
 * only after the console accepts the alarm, and they also update the map fragment. The fix helpers
 * build Location objects with every field set, so the comma-separated fields in the console
 * messages can be matched exactly.
 */
package com.velneza.panicbuttonhd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.velneza.panicbuttonhd.AppTest;
import com.velneza.panicbuttonhd.MapFragment;
import com.velneza.panicbuttonhd.R;

import org.junit.Test;

import java.time.Duration;

/** Positions after an accepted alarm, and the map. */
public class PositionsAndMapTest extends AppTest {

    /**
     * Builds a fix at offset zero seconds.
     */
    private static Location fix(double latitude, double longitude) {
        return fix(latitude, longitude, 0);
    }

    /** A GPS fix taken at 2023-11-14 22:13:20 UTC plus the given seconds. */
    private static Location fix(double latitude, double longitude, int seconds) {
        // Wall-clock time and elapsed-realtime nanos both move forward by the offset, so a later
        // fix is newer on both clocks. For example, 10 seconds adds 10000 ms and 10_000_000_000
        // ns. The long literals keep the multiplication from overflowing int.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(1.5f);
        location.setBearing(90f);
        location.setAltitude(150);
        location.setAccuracy(5f);
        location.setTime(1700000000000L + seconds * 1000L);
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        return location;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String mapText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.main_map)).getText().toString();
    }

    @Test
    public void fixesAfterTheConsoleAcceptsAreSentAndReachTheMap() throws Exception {
        // The preferences hold strings, as the settings screen stores them. A gpsTimeout of "4"
        // becomes a 4000 ms interval, so the value is read as seconds, and "25" becomes a minimum
        // distance of 25 metres.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("gpsTimeout", "4").putString("gpsMinDistance", "25").commit();
        MainActivity activity = linked(52);
        View button = enabledButton(activity);
        // The last known location is the fix that goes into the alarm message itself.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(10, 20));

        hold(button, Duration.ofSeconds(3));
        String alarm = await("+RESP:GTSOS");
        // In the alarm, speed, bearing, altitude and accuracy are written with two decimals.
        // Longitude comes before latitude, each with six decimals, and the fix time follows as a
        // run of digits.
        assertTrue(alarm, alarm.contains(",1.50,90.00,150.00,5.00,20.000000,10.000000,20231114221320,"));
        // Running the queued main-looper work lets the location update request be registered
        // before it is read back.
        idle();
        LocationRequest request = shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(4000, request.getIntervalMillis());
        assertEquals(25f, request.getMinUpdateDistanceMeters(), 0);

        // Before the console accepts, a fix goes nowhere.
        shadowOf(locationManager()).simulateLocation(fix(11, 21));
        consoleAccepts();
        waitFor(() -> MainActivity.isInAlarmMode);
        activity.findViewById(R.id.showOnMapLink).performClick();
        idle();

        pass(Duration.ofSeconds(4)); // the request's fastest interval
        // This fix is taken 10 seconds after the first one, so its time field differs from the
        // alarm's.
        shadowOf(locationManager()).simulateLocation(fix(55.75, 37.61, 10));

        // The position report begins with the service's IMEI, followed by the same field layout as
        // the alarm, again with longitude before latitude.
        String position = await("+RESP:GTTRI,");
        assertTrue(position, position.contains("+RESP:GTTRI," + MainActivity.panicButtonService.getImei()
                + ",1,0,0,1,1.50,90.00,150.00,5.00,37.610000,55.750000,20231114221330,"));
        assertTrue(mapText(activity), mapText(activity).startsWith(activity.getString(R.string.your_location) + ": 55.750000, 37.610000"));

        // When the console sends this command, alarm mode ends, and no location listeners are left
        // afterwards, so location updates are removed when the alarm closes.
        console.send("AT+GTTRI=X,0000,0000,1,43200,0002");
        waitFor(() -> !MainActivity.isInAlarmMode);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void showOnMapOpensTheMapAtTheLastPositionAndBackClosesIt() throws Exception {
        MainActivity activity = linked(52);
        View button = enabledButton(activity);
        // The check-alarm menu item turns the next hold into a test alarm, which is why GTTESTSOS
        // is awaited instead of GTSOS.
        shadowOf(activity).clickMenuItem(R.id.action_check_alarm_btn);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.85, 2.35));
        hold(button, Duration.ofSeconds(3));
        await("+RESP:GTTESTSOS");
        consoleAccepts();
        waitFor(() -> MainActivity.isInAlarmMode);

        activity.findViewById(R.id.showOnMapLink).performClick();
        idle();

        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        assertTrue(map.isVisible());
        // The map text shows both the user's position and the camera centred on the last known
        // fix, at zoom 17.
        assertEquals(activity.getString(R.string.your_location) + ": 48.850000, 2.350000\nCamera: 48.850000, 2.350000, zoom 17", mapText(activity));

        // The service hands each fix on to the activity; null is ignored.
        activity.onPositionUpdate(null);
        // A non-null fix replaces the position shown on the map.
        activity.onPositionUpdate(fix(48.86, 2.36));
        assertTrue(mapText(activity).startsWith(activity.getString(R.string.your_location) + ": 48.860000, 2.360000"));

        // The back link removes the map fragment and also ends alarm mode, as the two checks below
        // require.
        activity.findViewById(R.id.backLink).performClick();
        idle();

        assertEquals(false, map.isAdded());
        assertEquals(false, MainActivity.isInAlarmMode);
    }
}
