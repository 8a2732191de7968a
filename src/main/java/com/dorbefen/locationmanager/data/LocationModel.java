package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * One stored location record.
 */
public class LocationModel {
    public Integer id;
    public Object json;
    public boolean destroyed = false;
    private final String uuid;

    /**
     * dao and timestamp are not stored.
     */
    public LocationModel(LocationDAO dao, Integer id, String json, String uuid, String timestamp) {
        this.id = id;
        this.uuid = uuid;
        try {
            // nextValue may give a JSONObject, JSONArray, String, Number, Boolean or
            // JSONObject.NULL, hence the Object field.
            this.json = new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Unreadable location record " + id + ": " + e.getMessage()), e);
            // When parsing fails the raw text is kept, so readers must check the type of json.
            this.json = json;
        }
    }

    public String getUUID() {
        return uuid;
    }

    public Object getJson() {
        return json;
    }
}
