package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence of the host app: a circle and the transitions to notify.
 * Its static helpers a and b stand for the code's hidden strings: nothing here decodes them, each returns its
 * argument unchanged.
 */
public class TSGeofence {
    public final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;

    /**
     * @param config identifier, latitude, longitude, radius (meters); optional notifyOnEntry, notifyOnExit,
     *               notifyOnDwell and loiteringDelay (ms)
     */
    public TSGeofence(JSONObject config) throws JSONException {
        // identifier, latitude, longitude and radius are required: a missing key throws
        // JSONException. The notify flags default to false and loiteringDelay to 0.
        identifier = config.getString("identifier");
        latitude = config.getDouble("latitude");
        longitude = config.getDouble("longitude");
        // Cast to float, the type setCircularRegion takes.
        radius = (float) config.getDouble("radius");
        notifyOnEntry = config.optBoolean("notifyOnEntry");
        notifyOnExit = config.optBoolean("notifyOnExit");
        notifyOnDwell = config.optBoolean("notifyOnDwell");
        loiteringDelay = config.optInt("loiteringDelay");
    }

    /**
     * The Play services geofence; throws IllegalArgumentException when it notifies of no transition.
     */
    public Geofence build() {
        // Bit flags combined with OR: entry and dwell set gives ENTER | DWELL, and with every flag
        // off the value is 0.
        int transitions = (notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                | (notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                | (notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
        // The identifier becomes the request id, so geofence events can be matched back to this
        // geofence.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * Writes the same keys the constructor reads, so its output can build an equal geofence again.
     */
    public JSONObject asJson() throws JSONException {
        return new JSONObject()
                .put("identifier", identifier)
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("radius", radius)
                .put("notifyOnEntry", notifyOnEntry)
                .put("notifyOnExit", notifyOnExit)
                .put("notifyOnDwell", notifyOnDwell)
                .put("loiteringDelay", loiteringDelay);
    }

    static String a(String s) { return s; }

    static String b(String s) { return s; }
}
