package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location, as it is stored and sent.
 */
public class TSLocation {
    private final Location location;
    /**
     * A new random UUID for each instance, so wrapping the same Location twice gives two different
     * uuids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final String timestamp;

    public TSLocation(Location location) {
        this.location = location;
        // SimpleDateFormat is not thread-safe, so each instance makes its own. Locale.US keeps the
        // digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without UTC the literal 'Z' would mislabel local time. Epoch 0 renders as
        // 1970-01-01T00:00:00.000Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = format.format(new Date(location.getTime()));
    }

    public String getUUID() {
        return uuid;
    }

    /** ISO 8601, UTC. */
    public String getTimestamp() {
        return timestamp;
    }

    public JSONObject renderJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("uuid", uuid);
            json.put("timestamp", timestamp);
            json.put("coords", coords);
        } catch (JSONException e) {
            // On failure the partly filled object is still returned, possibly without coords.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
