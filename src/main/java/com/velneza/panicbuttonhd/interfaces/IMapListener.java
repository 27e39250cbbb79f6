/*
 * Callback for a back action coming from a map view.
 */
package com.velneza.panicbuttonhd.interfaces;

public interface IMapListener {
    void onBackPressed();
}
