// Stand-in for Google Maps (a renderer, not on these machines).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private LatLng position;
    private final String title;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.render();
    }

    /**
     * Only redraws the text map; unlike Google Maps, no info window opens.
     */
    public void showInfoWindow() {
        map.render();
    }
}
