/*
 * Wraps the Google Play services fused location API to deliver position fixes to one
 * PositionListener. The constructor builds the client and the location request only when Play
 * services are available, otherwise every call becomes a no-op or returns null or false.
 * startUpdates only connects, and onConnected then requests updates, so fixes flow from
 * onLocationChanged into the listener. stopUpdates removes the request and disconnects.
 */
package com.velneza.panicbuttonhd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.velneza.panicbuttonhd.interfaces.PositionListener;

public class PositionProvider implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private final Context context;
    private final PositionListener listener;
    private Location mLastLocation;
    private final long period;
    private final long distance;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * Normal interval in milliseconds, fixed at 10 seconds, while period sets only the fastest
     * interval.
     */
    private static int UPDATE_INTERVAL = 10000;

    private GoogleApiClient mGoogleApiClient;

    private LocationRequest mLocationRequest;

    /**
     * When Play services are missing, mGoogleApiClient stays null, which turns the other methods
     * into no-ops.
     */
    public PositionProvider(final Context context, final String provider, final long period, final long distance, final PositionListener listener) {
        this.context = context;
        this.period = period;
        this.distance = distance;
        this.listener = listener;

        if (checkPlayServices()) {
            this.buildGoogleApiClient();
            this.createLocationRequest();
        }
    }

    /**
     * Connecting is asynchronous, and location updates are requested only later, in onConnected.
     */
    public void startUpdates() {
        if (this.mGoogleApiClient != null) {
            this.mGoogleApiClient.connect();
        }
    }

    /**
     * Returns whether updates were running or about to start.
     */
    public boolean stopUpdates() {
        // Updates are removed while the client is still connected, since the request is tied to
        // that connection.
        if (this.mGoogleApiClient != null && this.mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
            return true;
        }
        // A connection still pending is cancelled, so it starts no updates once connected.
        if (this.mGoogleApiClient != null && this.mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Queries the fused provider each time and stores the result, so a null answer also clears
     * mLastLocation and yields null.
     */
    public Location GetLastLocation() {
        if (this.mGoogleApiClient != null) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLastLocation != null) {
                return this.mLastLocation;
            }
        }

        return null;
    }

    protected synchronized void buildGoogleApiClient() {
        this.mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * For example, the service's defaults give a fastest interval of 1000 ms and a smallest
     * displacement of 2 metres, with high accuracy.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(this.period);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(this.distance);
    }

    /**
     * Every result other than SUCCESS returns false, but only the four listed codes show the
     * dialog.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        if (resultCode != ConnectionResult.SUCCESS) {
            switch (resultCode) {
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_DISABLED:
                case ConnectionResult.SERVICE_INVALID:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    // The dialog uses the main context held by DefaultSettings, not this
                    // provider's context.
                    AlertDialog alertDialog = new AlertDialog.Builder(DefaultSettings.getInstance().getMainContext()).create();
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("Please udpate your google play service");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    alertDialog.show();
                    break;
            }

            return false;
        }

        return true;
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                this.mGoogleApiClient, this.mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    /**
     * Failure is not retried, so updates stay off until startUpdates is called again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        this.listener.onPositionUpdate(location);
    }
}
