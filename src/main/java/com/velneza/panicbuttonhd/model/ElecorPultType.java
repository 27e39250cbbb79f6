/*
 * Enum of endpoint types, each bound to a text value used for lookup.
 */
package com.velneza.panicbuttonhd.model;

public enum ElecorPultType {
    OAELECOR("ELECOR"), OAELECOR1("ELECOR1"), UNKNOWN("na");

    private String typeValue;

    ElecorPultType(String value) {
        typeValue = value;
    }

    /**
     * Case-insensitive match on the text value; null or no match gives UNKNOWN, and "NA" also
     * resolves to UNKNOWN.
     */
    public static ElecorPultType getType(String value)
    {
        for (ElecorPultType type : ElecorPultType.values()) {
            if (type.getTypeValue().equalsIgnoreCase(value)) {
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
