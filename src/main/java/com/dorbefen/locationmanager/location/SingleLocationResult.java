package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location received for the SingleLocationRequest with this id.
 */
public class SingleLocationResult {
    /**
     * Id of the SingleLocationRequest. TSLocationManager drops a result whose id it no longer
     * holds.
     */
    private final int id;
    private final Location location;

    public SingleLocationResult(int id, Location location) {
        this.id = id;
        this.location = location;
    }

    public int getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }
}
