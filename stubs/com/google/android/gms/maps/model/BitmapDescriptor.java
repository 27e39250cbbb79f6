// Stand-in for Google Maps (a renderer, not on these machines): a marker's look, which the
// plain-text map does not show.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
