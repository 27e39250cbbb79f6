// Stand-in for Google Play services (not on these machines). Location goes through Android's
// LocationManager here (see LocationServices), so the location service is available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
