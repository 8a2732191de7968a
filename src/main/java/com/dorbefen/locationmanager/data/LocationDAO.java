package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * The store of recorded locations.
 */
public interface LocationDAO {
    List<LocationModel> all();

    /** Returns up to limit (0 or less: all) unlocked records and locks them. */
    List<LocationModel> allWithLocking(Integer limit);

    /** Returns the oldest unlocked record and locks it. */
    LocationModel first();

    /**
     * Releases the lock that first or allWithLocking took, so the record can be handed out again.
     */
    boolean unlock(LocationModel model);

    boolean unlock(List<LocationModel> locations);

    boolean unlock();

    boolean persist(TSLocation location);

    boolean persist(JSONObject json);

    /**
     * Age is given in days.
     */
    void prune(int days);

    boolean destroy(LocationModel model);

    void destroyAll(List<LocationModel> locations);

    boolean clear();

    int count();

    void close();
}
