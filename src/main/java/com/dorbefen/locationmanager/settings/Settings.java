package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.JsonKeys;
import com.dorbefen.tslocationmanager.BuildInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration, kept in the app's SharedPreferences. Every key has a default; the host app
 * changes them with {@link #configure(Context, JSONObject)}.
 */
public class Settings {
    /**
     * Named after the library package, so the library's preferences file stays apart from the host
     * app's own.
     */
    private static final String PREFERENCES = BuildInfo.LIBRARY_PACKAGE_NAME;
    private static final String KEY_CONFIG = "config";

    // Features stay off or unlimited until configured.
    private static final String DEFAULTS = "{"
            + "\"enabled\":false,"
            + "\"isMoving\":false,"
            + "\"schedulerEnabled\":false,"
            + "\"debug\":false,"
            + "\"stopOnTerminate\":false,"
            + "\"startOnBoot\":false,"
            + "\"foregroundService\":false,"
            + "\"autoSync\":false,"
            + "\"batchSync\":false,"
            + "\"disableStopDetection\":false,"
            + "\"geofenceInitialTriggerEntry\":false,"
            + "\"geofenceProximityRadius\":1000,"
            + "\"stationaryRadius\":25,"
            + "\"stopTimeout\":5,"
            + "\"heartbeatInterval\":0,"
            + "\"locationTimeout\":60,"
            + "\"stopAfterElapsedMinutes\":0,"
            + "\"maxRecordsToPersist\":-1,"
            + "\"maxBatchSize\":-1,"
            + "\"minimumActivityRecognitionConfidence\":75,"
            + "\"triggerActivities\":[0,1,2,7,8],"
            + "\"url\":\"\","
            + "\"httpMethod\":\"POST\","
            + "\"httpRootProperty\":\"location\","
            + "\"headers\":{},"
            + "\"params\":{},"
            + "\"schedule\":[],"
            + "\"notificationTitle\":\"\","
            + "\"notificationText\":\"\","
            + "\"notificationColor\":\"\","
            + "\"notificationIcon\":\"\""
            + "}";

    private static SharedPreferences preferences;
    // Replaced, never changed in place, so that readers on other threads see a whole configuration.
    private static volatile JSONObject config = defaults();
    private static volatile Set<String> changedKeys = Collections.emptySet();
    /**
     * False until storage has been read. isValid and configure load on demand.
     */
    private static volatile boolean loaded = false;

    /**
     * Returns a new object on each call, so merging into it never alters DEFAULTS. Malformed
     * DEFAULTS is a programming error, so it throws an unchecked exception.
     */
    private static JSONObject defaults() {
        try {
            return new JSONObject(DEFAULTS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the stored configuration over the defaults.
     */
    public static synchronized void load(Context context) {
        // Uses the application context, so the static field holds no Activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try {
            // When nothing is stored yet, the stored value reads as "{}" and the defaults are
            // kept.
            config = JsonKeys.merge(defaults(), new JSONObject(preferences.getString(KEY_CONFIG, "{}")));
            loaded = true;
        } catch (JSONException e) {
            // When storage is unreadable, config keeps its previous value and loaded stays false,
            // so the next isValid call tries again.
            loaded = false;
            TSLog.logger.error(TSLog.error("Stored settings are unreadable: " + e.getMessage()), e);
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Settings are valid once they have been read from this app's preferences.
     */
    public static boolean isValid(Context context) {
        // Loads on first use. An unreadable store makes this return false on every call until it
        // can be read.
        if (!loaded) {
            load(context);
        }
        return loaded;
    }

    /**
     * Applies the host app's configuration: stores it, records which keys it changed and posts a
     * {@link ConfigChangeEvent}.
     */
    public static void configure(Context context, JSONObject values) throws JSONException {
        synchronized (Settings.class) {
            // Loads first, so the comparison below runs against stored values rather than bare
            // defaults.
            if (!loaded) {
                load(context);
            }
            Set<String> changed = new HashSet<>();
            for (Iterator<String> it = values.keys(); it.hasNext();) {
                String key = it.next();
                // Values are compared as strings. 5 and "5" count as unchanged, and a key that was
                // absent before compares as "null".
                if (!String.valueOf(config.opt(key)).equals(String.valueOf(values.get(key)))) {
                    changed.add(key);
                }
            }
            config = JsonKeys.merge(config, values);
            // Replaced rather than added to, so only the keys from the last configure call count.
            changedKeys = changed;
            save();
        }
        // Posted after the lock is released, so subscribers never run while it is held.
        EventBus.getDefault().post(new ConfigChangeEvent(context));
    }

    /**
     * Did the last applied configuration change this key?
     */
    public static boolean changed(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Pretty-printed with a two-space indent below a header box.
     */
    public static void print() {
        try {
            TSLog.logger.info(TSLog.header("Settings") + config.toString(2));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    /**
     * set leaves changedKeys alone, so changed() still reports the last configure call.
     */
    private static synchronized void set(String key, Object value) {
        try {
            config = JsonKeys.merge(config, new JSONObject().put(key, value));
            save();
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    private static void save() {
        // Before load there are no preferences, so changes live only in memory. apply() writes in
        // the background.
        if (preferences != null) {
            preferences.edit().putString(KEY_CONFIG, config.toString()).apply();
        }
    }

    /**
     * Each getter reads config once. A concurrent configure is seen either whole or not at all.
     */
    public static boolean getEnabled() { return config.optBoolean("enabled"); }

    public static void setEnabled(boolean enabled) { set("enabled", enabled); }

    public static boolean getIsMoving() { return config.optBoolean("isMoving"); }

    public static void setIsMoving(boolean isMoving) { set("isMoving", isMoving); }

    public static boolean getSchedulerEnabled() { return config.optBoolean("schedulerEnabled"); }

    public static void setSchedulerEnabled(boolean enabled) { set("schedulerEnabled", enabled); }

    public static boolean getDebug() { return config.optBoolean("debug"); }

    public static boolean getStopOnTerminate() { return config.optBoolean("stopOnTerminate"); }

    public static boolean getStartOnBoot() { return config.optBoolean("startOnBoot"); }

    public static boolean getForegroundService() { return config.optBoolean("foregroundService"); }

    public static boolean getAutoSync() { return config.optBoolean("autoSync"); }

    public static boolean getBatchSync() { return config.optBoolean("batchSync"); }

    public static boolean getDisableStopDetection() { return config.optBoolean("disableStopDetection"); }

    public static boolean getGeofenceInitialTriggerEntry() { return config.optBoolean("geofenceInitialTriggerEntry"); }

    /** Meters. */
    public static int getGeofenceProximityRadius() { return config.optInt("geofenceProximityRadius"); }

    /** Meters. */
    public static Integer getStationaryRadius() { return config.optInt("stationaryRadius"); }

    /** Minutes. */
    public static long getStopTimeout() { return config.optLong("stopTimeout"); }

    /** Seconds; 0 is off. */
    public static int getHeartbeatInterval() { return config.optInt("heartbeatInterval"); }

    /** Seconds. */
    public static int getLocationTimeout() { return config.optInt("locationTimeout"); }

    /** 0 is unlimited. */
    public static int getStopAfterElapsedMinutes() { return config.optInt("stopAfterElapsedMinutes"); }

    /** Negative is unlimited. */
    public static int getMaxRecordsToPersist() { return config.optInt("maxRecordsToPersist"); }

    /** 0 or less is unlimited. */
    public static int getMaxBatchSize() { return config.optInt("maxBatchSize"); }

    /** Percent. */
    public static int getMinimumActivityRecognitionConfidence() { return config.optInt("minimumActivityRecognitionConfidence"); }

    /** DetectedActivity types that mean moving. */
    public static List<Integer> getTriggerActivities() {
        List<Integer> types = new ArrayList<>();
        JSONArray array = config.optJSONArray("triggerActivities");
        // A missing or non-array value gives an empty list. A non-numeric entry reads as 0.
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            types.add(array.optInt(i));
        }
        return types;
    }

    public static String getUrl() { return config.optString("url"); }

    /** A Volley Request.Method: PUT when so configured, else POST. */
    public static int getHttpMethod() {
        // Any other value, such as "GET" or an empty string, gives POST.
        return "PUT".equalsIgnoreCase(config.optString("httpMethod")) ? Request.Method.PUT : Request.Method.POST;
    }

    public static String getHttpRootProperty() { return config.optString("httpRootProperty"); }

    /**
     * Null when the stored value is not a JSON object.
     */
    public static JSONObject getHeaders() { return config.optJSONObject("headers"); }

    public static JSONObject getParams() { return config.optJSONObject("params"); }

    public static JSONArray getSchedule() { return config.optJSONArray("schedule"); }

    public static String getNotificationTitle() { return config.optString("notificationTitle"); }

    public static String getNotificationText() { return config.optString("notificationText"); }

    public static String getNotificationColor() { return config.optString("notificationColor"); }

    public static String getNotificationIcon() { return config.optString("notificationIcon"); }
}
