/*
 * Shows a single marker for a location on a Google map held in a child map fragment, with a back
 * link that removes this fragment and notifies the listener. newInstance stores the starting
 * location and listener in fields; onCreateView requests the map, and onMapReady places the marker
 * and zooms to it. updateLocation may arrive before or after the map is ready. Before, it only
 * updates mLocation for onMapReady to use; after, it moves the marker.
 */
package com.velneza.panicbuttonhd;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velneza.panicbuttonhd.interfaces.IMapListener;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private GoogleMap mMap;
    private Marker mMarker;
    private Location mLocation;
    private IMapListener mMapListener;

    public static MapFragment newInstance(Location location, IMapListener listener) {
        // The location and listener are set directly as fields rather than through fragment
        // arguments.
        MapFragment fragment = new MapFragment();
        fragment.mLocation = location;
        fragment.mMapListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        // The map fragment is declared in fragment_map under main_map; getMapAsync calls
        // onMapReady once the map is available.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.main_map);
        mapFragment.getMapAsync(this);

        View back = v.findViewById(R.id.backLink);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal is committed before the listener runs, and the listener is optional.
                getFragmentManager().beginTransaction().remove(MapFragment.this).commit();
                if (mMapListener != null) {
                    mMapListener.onBackPressed();
                }
            }
        });
        return v;
    }

    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Falls back to latitude 0, longitude 0 when no location was given.
        LatLng position = new LatLng(0, 0);
        if (mLocation != null) {
            position = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        }

        // Adds the marker only on the first call, so a repeated onMapReady reuses it at its
        // current position.
        if (null == mMarker) {
            mMarker = mMap.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.defaultMarker(219.0f))
                    .title(getString(R.string.your_location))
            );
        }
        mMarker.showInfoWindow();
        // Animates the camera to zoom level 17, centred on the marker's position.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 17f));
    }

    public void updateLocation(Location location) {
        if (null == location) {
            return;
        }
        mLocation = location;
        // Before onMapReady there is no marker yet, so only the stored location changes, and
        // onMapReady uses it later.
        if (mMarker != null) {
            mMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }
}
