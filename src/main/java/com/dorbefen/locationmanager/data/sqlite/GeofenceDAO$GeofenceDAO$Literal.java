package com.dorbefen.locationmanager.data.sqlite;

/**
 * The code's strings are hidden; nothing here decodes them. The helper returns its argument unchanged.
 */
public class GeofenceDAO$GeofenceDAO$Literal {
    /**
     * Unlike StringCipherKey.exists, this returns its argument unchanged.
     */
    public static String exists(String s) { return s; }
}
