/*
 * Stateless static helpers for Android services, two-byte decoding, decimal rounding and screen
 * units; no call keeps state for a later one.
 */
package com.velneza.panicbuttonhd.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AppUtils {

    /**
     * True when any running service's component class name equals the given class's full name; the
     * limit of Integer.MAX_VALUE lets it scan every service the system returns.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The unsigned big-endian value of two bytes: {0x01, 0x02} gives 258.
     */
    public static double bytesToDouble(byte[] two) {
        return ((two[0] & 0xFF) << 8) | (two[1] & 0xFF);
    }

    /**
     * Rounds half up to the given number of decimal digits: 3.3203125 with 1 gives 3.3.
     */
    public static double toPrecision(double value, int digits) {
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    public static float convertDpToPx(Context context, float dp) {
        // Density is pixels per dp: 10 dp on a 2.0-density screen gives 20 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
