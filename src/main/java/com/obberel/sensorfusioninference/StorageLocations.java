/*
 * Holds the preference keys the app reads and writes, and builds session file names.
 */
package com.obberel.sensorfusioninference;

public class StorageLocations {

    /**
     * FIRST_RUN, DATA_CONSENT and ACTIVE are stored as booleans in the preferences file named
     * after the package, as MainActivity and Utils use them.
     */
    public static final String FIRST_RUN = "firstrun";
    public static final String TRAITS = "traits";
    public static final String DATA_CONSENT = "dataconsent";
    public static final String ACTIVE = "active";

    public class Traits {
        public static final String AGE = "birthday";
        public static final String HEIGHT = "height";
        public static final String HEIGHT_UNIT = "height_unit";
        public static final String WEIGHT = "weight";
        public static final String WEIGHT_UNIT = "weight_unit";
        public static final String SEX = "sex";
        public static final String ACCURATE_INFORMATION = "accurate_information";
    }

    /**
     * Returns the protocol buffer filename for the session defined by the id and datetime string.
     */
    public static String sessionFilename(String id, String datetime) {
        // For example, id a1 and datetime t give a1_t.
        return id + "_" + datetime;
    }
}
