/*
 * Holds the app's permission name strings as constants that other code can reference by field.
 */
package jp.fenvovex.catalog;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.fenvovex.catalog.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.rainbowapps.gpslogger.permission.MAPS_RECEIVE";
    }
}
