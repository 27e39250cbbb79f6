/*
 * Enum of tracker types, each bound to a lowercase text value.
 */
package com.velneza.panicbuttonhd.model;

public enum TrackerType {
    GPSPLANET("gpsplanet"), WIALON("wialon"), UNKNOWN("na");

    private String typeValue;

    TrackerType(String value) {
        typeValue = value;
    }

    /**
     * Exact, case-sensitive match, unlike ElecorPultType.getType; "Wialon" or null gives UNKNOWN.
     */
    public static TrackerType getType(String value)
    {
        for (TrackerType type : TrackerType.values()) {
            if (type.getTypeValue().equals(value)) {
                return type;
            }
        }

        return UNKNOWN;
    }
    public String getTypeValue()
    {
        return typeValue;
    }
}
