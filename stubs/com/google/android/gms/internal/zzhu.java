// Stand-in for Google Play services (not on these machines): the one helper the app calls.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public class zzhu {

    /** Runs the Runnable on the main thread: at once when called there, else posted to it. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
