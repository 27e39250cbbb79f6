/*
 * Callback that receives each new Location as it is updated.
 */
package com.velneza.panicbuttonhd.interfaces;

import android.location.Location;

public interface PositionListener {
    void onPositionUpdate(Location location);
}
