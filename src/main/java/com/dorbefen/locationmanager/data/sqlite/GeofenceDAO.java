package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store of the host app's geofences, in a table of its own.
 */
public class GeofenceDAO {
    private static final String DATABASE_NAME = "tslocationmanager-geofences.db";
    private static final String TABLE = "geofences";

    private static GeofenceDAO instance;

    private final SQLiteOpenHelper helper;
    private final List<String> errors = new ArrayList<>();

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        // The schema version is 1 and onUpgrade does nothing, so raising the version would leave
        // the old table as it is.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE identifier is what makes CONFLICT_REPLACE in insert replace an
                // existing geofence instead of adding a second one.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL UNIQUE, "
                        + "latitude REAL NOT NULL, longitude REAL NOT NULL, json TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
    }

    /**
     * Stores one geofence, replacing one of the same identifier.
     */
    public synchronized boolean create(JSONObject config) {
        // errors is shared, so it is cleared first; getErrors then reports only this call.
        errors.clear();
        return insert(helper.getWritableDatabase(), config);
    }

    /**
     * Stores each valid geofence of the array; returns how many were stored.
     */
    public synchronized int create(JSONArray configs) {
        errors.clear();
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        // The batch commits once. Invalid entries are recorded and skipped, and they do not roll
        // back the valid ones.
        db.beginTransaction();
        try {
            for (int i = 0; i < configs.length(); i++) {
                JSONObject config = configs.optJSONObject(i);
                if (config == null) {
                    errors.add("Geofence " + i + " is not an object");
                } else if (insert(db, config)) {
                    count++;
                }
            }
            // This is reached even when some entries failed. Only an exception that insert does
            // not catch skips it, and then the whole batch rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private boolean insert(SQLiteDatabase db, JSONObject config) {
        try {
            TSGeofence geofence = new TSGeofence(config);
            // A JSONException or IllegalArgumentException thrown from here to the insert rejects
            // only this geofence.
            geofence.build();
            ContentValues values = new ContentValues();
            values.put("identifier", geofence.identifier);
            // Coordinates get their own columns so allWithinRadius can measure distance without
            // parsing json.
            values.put("latitude", config.getDouble("latitude"));
            values.put("longitude", config.getDouble("longitude"));
            values.put("json", geofence.asJson().toString());
            // insertWithOnConflict returns -1 on error. REPLACE deletes the old row, so the
            // replaced geofence gets a new id.
            return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) > -1;
        } catch (JSONException | IllegalArgumentException e) {
            errors.add(e.getMessage());
            TSLog.logger.warn(TSLog.warn("Invalid geofence " + config + ": " + e.getMessage()));
            return false;
        }
    }

    /**
     * The errors of the last create.
     */
    public synchronized List<String> getErrors() {
        // Returns a copy, so later clears do not change the caller's list.
        return new ArrayList<>(errors);
    }

    public boolean destroy(String identifier) {
        // Returns true only if a row was deleted; an unknown identifier gives false.
        return helper.getWritableDatabase().delete(TABLE, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * The geofences whose center lies within radius meters of the point, nearest first.
     */
    public List<TSGeofence> allWithinRadius(double radius, double latitude, double longitude, int limit) {
        final List<Object[]> found = new ArrayList<>();
        // Every row is read and distances are measured in Java.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"latitude", "longitude", "json"}, null, null, null, null, null);
        try {
            float[] distance = new float[1];
            while (cursor.moveToNext()) {
                // distanceBetween writes meters into distance[0]; the one array is reused for
                // every row.
                Location.distanceBetween(latitude, longitude, cursor.getDouble(0), cursor.getDouble(1), distance);
                // A center at exactly radius meters is included.
                if (distance[0] <= radius) {
                    found.add(new Object[]{distance[0], cursor.getString(2)});
                }
            }
        } finally {
            cursor.close();
        }
        Collections.sort(found, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                // Each row is {Float distance, String json}; sorting on the distance puts the
                // nearest first.
                return Float.compare((Float) a[0], (Float) b[0]);
            }
        });
        List<TSGeofence> result = new ArrayList<>();
        // The limit is capped at the number found, and a limit of 0 gives an empty list.
        for (Object[] row : found.subList(0, Math.min(limit, found.size()))) {
            try {
                result.add(new TSGeofence(new JSONObject((String) row[1])));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
        return result;
    }
}
