// Stand-in for Google Maps (a renderer, not on these machines): keeps the markers and the camera
// and writes them into the fragment's text view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {

    private final TextView view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        render();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        render();
    }

    /** Called by Marker when it changes. */
    public void render() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            text.append(marker.getTitle()).append(": ").append(format(marker.getPosition())).append('\n');
        }
        if (camera != null) {
            text.append("Camera: ").append(format(camera.target))
                    .append(String.format(Locale.ENGLISH, ", zoom %.0f", camera.zoom));
        }
        view.setText(text.toString().trim());
    }

    private static String format(LatLng position) {
        return String.format(Locale.ENGLISH, "%.6f, %.6f", position.latitude, position.longitude);
    }
}
