// Stand-in for Google Maps (a renderer, not on these machines): a marker colour.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
