package com.velneza.panicbuttonhd.utils;

import android.location.Location;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class GpsUtils {

    /**
     * Location text of AletProtocol's frames: UTC time of the fix, latitude, longitude, speed,
     * bearing and accuracy, ';'-separated and ';'-terminated. Without a location every field is
     * empty.
     */
    public static String createLocationMessage(Location location) {
        if (location == null) {
            return ";;;;;;";
        }
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        time.setTimeInMillis(location.getTime());
        return String.format(Locale.ENGLISH, "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS;%2$.6f;%3$.6f;%4$.1f;%5$.1f;%6$.1f;",
                time, location.getLatitude(), location.getLongitude(),
                location.getSpeed(), location.getBearing(), location.getAccuracy());
    }
}
