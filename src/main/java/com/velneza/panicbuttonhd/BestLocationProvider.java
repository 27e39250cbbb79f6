package com.velneza.panicbuttonhd;

/**
 * Only the kinds of fix that BestLocationListener reports.
 */
public class BestLocationProvider {

    public enum LocationType {
        GPS,
        NETWORK
    }
}
