package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location received for a watch-position request.
 * Its static helper stands for the code's hidden strings: nothing here decodes them, it returns its argument unchanged.
 */
public class WatchPositionResult {
    /**
     * The Location is held by reference as given, so later changes to it show through.
     */
    private final Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    static String destroy(String s) { return s; }
}
