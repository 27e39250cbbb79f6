package com.velneza.panicbuttonhd;

import android.location.Location;
import android.os.Bundle;

/**
 * Listener for BestLocationProvider.
 */
public abstract class BestLocationListener {

    /**
     * Called when new location is found by the best location provider.
     */
    public abstract void onLocationUpdate(Location location, BestLocationProvider.LocationType type, boolean isFirst);

    /**
     * Called when location listener timeout has elapsed without any improvements for the location.
     */
    public abstract void onLocationUpdateTimeoutExceeded(BestLocationProvider.LocationType type);

    /**
     * Called when a provider is enabled by the user.
     */
    public abstract void onProviderEnabled(String provider);

    /**
     * Called when a provider is disabled by the user.
     */
    public abstract void onProviderDisabled(String provider);

    /**
     * Called when a provider status changed.
     */
    public abstract void onStatusChanged(String provider, int status, Bundle extras);
}
