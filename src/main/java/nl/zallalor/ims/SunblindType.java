package nl.zallalor.ims;

/**
 * Sunblind types
 */
public enum SunblindType {
    /**
     * Unknown type
     */
    UNKNOWN,

    /**
     * Venetian blinds
     */
    VENETIAN,

    /**
     * Vertical blinds
     */
    VERTICAL,

    SHADES,

    /**
     * Curtains
     */
    CURTAINS,

    /**
     * Roof sunblind
     */
    ROOFTOP,

    HORIZONTAL;

    /**
     * Convert an int to a SunblindType
     * @param sunblindType SunblindType to be converted
     * @return SunblindType belonging to the int value
     */
    public static SunblindType fromInteger(int sunblindType) {
        // The numeric codes are mapped explicitly, so reordering the constants does not change
        // them. Values outside 0 to 6 return null, and callers must check for it.
        switch (sunblindType) {
            case 0:
                return UNKNOWN;
            case 1:
                return VENETIAN;
            case 2:
                return VERTICAL;
            case 3:
                return SHADES;
            case 4:
                return CURTAINS;
            case 5:
                return ROOFTOP;
            case 6:
                return HORIZONTAL;
            default:
                return null;
        }
    }
}
