package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GeofenceMonitor
 * <p/>
 * Registers nearby TSGeofences with the Google Geofencing API.
 * <p/>
 * The process of monitoring geofences follows:
 * 1. Query the GeofenceDAO for TSGeofences within geofenceProximityRadius of the current location.
 * 2. Geofences already being monitored are not re-added; monitored geofences no longer in range are removed.
 * 3. Build and add the GeofencingRequest via GeofencingAPI.
 * 4. Re-evaluate on locations from #onLocationUpdate when the moving-state changes or enough time has passed.
 * 5. Notify callbacks and a broadcast with the added and removed geofences.
 */

public class GeofenceMonitor {

    private static String logTag                     = TSGeofence.b(TSGeofence.a(""));
    // Maximum number of geofences queried per evaluation.
    private static int maxResults = 100;

    private static long refreshIntervalMs            = 1 * 1000;

    private static GeofenceMonitor instance = null;

    private GoogleApiClient apiClient;
    private Context context;

    private List<TSCallback> callbacks;

    private ArrayList<String> activeIds;
    // IDs of geofences being monitored.
    private List<String> monitoredIds;
    private Location lastLocation;
    private Long lastFixTime;
    private long fixMaxAgeMs;
    private long refreshDelayMs;
    private PendingIntent geofencePendingIntent;
    private boolean started;
    private boolean hasPublished;
    private boolean isMoving;
    private int geofenceCount;

    private Handler handler;
    private Runnable pendingRefresh;
    private String pendingTag;

    public static GeofenceMonitor getInstance(Context context, GoogleApiClient googleApiClient) {
        if (instance == null) {
            instance = new GeofenceMonitor(context.getApplicationContext(), googleApiClient);
        }
        return instance;
    }

    public GeofenceMonitor(Context context, GoogleApiClient apiClient) {
        this.callbacks = new ArrayList<>();
        this.activeIds = new ArrayList<>();
        this.context = context;
        this.apiClient = apiClient;
        handler = new Handler();
        fixMaxAgeMs = 30000;
        refreshDelayMs = 250;
        isMoving = false;
        started = false;
        hasPublished = false;
        geofenceCount = GeofenceDAO.getInstance(context).count();
        monitoredIds = new ArrayList<>();

        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Subscribe(threadMode=ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(TSGeofence.b(TSGeofence.a("")))) {
            reevaluate();
        }
    }

    public void start() {
        started = true;
        hasPublished = false;
        monitoredIds.clear();
    }

    public void stop() {
        started = false;
        lastLocation = null;
        lastFixTime = null;
        stopMonitoring();
    }

    public void registerCallback(String action, TSCallback callback) {
        if (action.equalsIgnoreCase(TSGeofence.b(TSGeofence.a("")))) {
            callbacks.add(callback);
            // Immediately fire current active geofences.
            refresh();
        }
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * Add a TSGeofence
     */
    public void addGeofence(JSONObject config, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);

        // We must always refresh every time a geofence is added.
        this.scheduleRefresh();

        String identifier = "";
        try {
            identifier = config.getString(TSGeofence.b(TSGeofence.a("")));
        } catch (JSONException e) {
            callback.error(e.getMessage());
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }

        if (dao.create(config)) {
            callback.success(identifier);
        } else {
            StringBuffer sb = new StringBuffer();
            for (String msg : dao.getErrors()) {
                sb.append(msg);
            }
            callback.error(sb.toString());
        }
    }

    /**
     * Create list of TSGeofence from insert array
     */
    public void addGeofences(JSONArray config, TSCallback callback) {
        if (config.length() == 0) {
            callback.error(TSGeofence.b(TSGeofence.a("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);

        int count = dao.create(config);

        // NOTE refresh performs Google API removeGeofence + addGeofence with query of db so do it async.
        scheduleRefresh();

        if (count > 0) {
            callback.success(true);
        } else {
            callback.error(TSGeofence.b(TSGeofence.a("")));
        }
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (dao.destroy(identifier)) {
            callback.success(identifier);
        } else {
            callback.error(TSGeofence.b(TSGeofence.a("")) + identifier + TSGeofence.b(TSGeofence.a("")));
        }
        // NOTE refresh performs Google API removeGeofence + addGeofence with query of db so do it async.
        scheduleRefresh();
    }

    public void removeGeofences(JSONArray identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (identifiers.length() == 0) {
            dao.destroyAll();
            callback.success(true);
        } else {
            try {
                for (int i=0,len=identifiers.length();i<len;i++) {
                    String identifier = identifiers.getString(i);
                    dao.destroy(identifier);
                }
                callback.success(true);
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.error(e.getMessage());
            }
        }
        // NOTE refresh performs Google API removeGeofence + addGeofence with query of db so do it async.
        scheduleRefresh();
    }

    public void onLocationUpdate(Location location, boolean isMoving) {
        if (!started || geofenceCount == 0) {
            // Stash lastLocation in case we start before location received.
            lastLocation = location;
            return;
        }

        // If isMoving changes, we always need to re-query.
        boolean didChangeMovingState = (isMoving != this.isMoving);

        // Only re-query once the time-difference between locations reaches fixMaxAgeMs.
        boolean shouldQuery = (lastFixTime == null || (location.getTime() - lastFixTime) >= fixMaxAgeMs);
        // Update isMoving for next call.
        this.isMoving = isMoving;

        if ((isMoving && shouldQuery) || didChangeMovingState) {
            evaluateGeofences(location);
        } else if (lastFixTime == null) {
            lastLocation = location;
            evaluateGeofences(location);
        }
        lastLocation = location;
    }

    /**
     * Re-evaluate nearby geofences using cached #lastLocation
     */
    public void refresh() {
        hasPublished = false;
        reevaluate();
    }

    public void reevaluate() {
        if (lastLocation != null) {
            evaluateGeofences(lastLocation);
        }
    }

    private synchronized void evaluateGeofences(Location location) {
        if (!started) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.b(TSGeofence.a(""))));
            return;
        }
        if (location == null) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.b(TSGeofence.a(""))));
            return;
        }

        lastFixTime = location.getTime();

        List<TSGeofence> updateGeofences = GeofenceDAO.getInstance(context).
                allWithinRadius(Settings.getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), maxResults);


        // Monitored geofences which are no longer in range must be removed from the Geofencing API.
        List<String> removeMonitoring = new ArrayList<>();

        Map<String, TSGeofence> geofencesById = new HashMap<>();
        for (TSGeofence tsgeofence : updateGeofences) {
            geofencesById.put(tsgeofence.identifier, tsgeofence);
        }

        List<TSGeofence> entered = new ArrayList<>();
        if (!hasPublished) {
            for (TSGeofence tsgeofence : updateGeofences) {
                entered.add(tsgeofence);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.b(TSGeofence.a("")) + updateGeofences.size() + TSGeofence.b(TSGeofence.a("")) + this.geofenceCount + TSGeofence.b(TSGeofence.a("")) + Settings.getGeofenceProximityRadius() + TSGeofence.b(TSGeofence.a(""))));
        for (String identifier : monitoredIds) {
            // If this exists in our currently monitored list, drop it from qualified list since it's already being monitored.
            if (geofencesById.containsKey(identifier)) {
                TSGeofence tsgeofence = geofencesById.get(identifier);
                updateGeofences.remove(tsgeofence);
                sb.append(TSLog.boxRow(TSGeofence.b(TSGeofence.a("")) + identifier));
            } else {
                // Not in this list?  Remove from Google Geofence API.
                removeMonitoring.add(identifier);
            }
        }
        if (removeMonitoring.size() > 0) {
            LocationServices.GeofencingApi.removeGeofences(apiClient, removeMonitoring);
            for (String identifier : removeMonitoring) {
                sb.append(TSLog.boxRow(TSGeofence.b(TSGeofence.a("")) + identifier));
                monitoredIds.remove(identifier);
            }
        }

        /**
         * Now add any unmonitored geofences to Google Geofence API
         */
        if (updateGeofences.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            boolean initialTriggerEntry = Settings.getGeofenceInitialTriggerEntry();
            if (initialTriggerEntry) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            } else {
                builder.setInitialTrigger(0);
            }

            for (TSGeofence tsgeofence : updateGeofences) {
                if (!entered.contains(tsgeofence)) {
                    entered.add(tsgeofence);
                }
                monitoredIds.add(tsgeofence.identifier);
                sb.append(TSLog.boxRow(TSGeofence.b(TSGeofence.a("")) + tsgeofence.identifier));
                builder.addGeofence(tsgeofence.build());
            }
            GeofencingRequest geofencingRequest = builder.build();


            Intent intent = new Intent(context, GeofenceService.class);
            geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                LocationServices.GeofencingApi.addGeofences(apiClient, geofencingRequest, geofencePendingIntent);
            } catch (SecurityException e) {
                TSLog.logger.error(TSLog.error(TSGeofence.b(TSGeofence.a("")) + e.getMessage()), e);
            }
        }
        sb.append(TSGeofence.b(TSGeofence.a("")));
        TSLog.logger.debug(sb.toString());


        hasPublished = true;
        /**
         * Notify all our callbacks
         */
        if (((removeMonitoring.size() + entered.size()) > 0) || geofenceCount <= 0) {
            JSONArray entering = new JSONArray();
            JSONArray removing = new JSONArray();
            JSONObject params = new JSONObject();
            try {
                for (String identifier : removeMonitoring) {
                    removing.put(identifier);
                }
                for (TSGeofence geofence : entered) {
                    entering.put(geofence.asJson());
                }
                params.put(TSGeofence.b(TSGeofence.a("")), entering);
                params.put(TSGeofence.b(TSGeofence.a("")), removing);

                Iterator<TSCallback> cbIterator = callbacks.iterator();
                if (cbIterator.hasNext()) {
                    while (cbIterator.hasNext()) {
                        TSCallback callback = cbIterator.next();
                        callback.success(params);
                    }
                }
                // Fire async event BroadcastReceiver.
                Intent event = new Intent();
                event.setAction(BackgroundGeolocation.getBroadcastAction(TSGeofence.b(TSGeofence.a(""))));
                event.putExtra(TSGeofence.b(TSGeofence.a("")), entering.toString());
                event.putExtra(TSGeofence.b(TSGeofence.a("")), removing.toString());
                context.sendBroadcast(event);

            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }

    /**
     * Stop all current monitoring and query process #stop
     */
    private void stopMonitoring() {
        monitoredIds.clear();

        if ((geofencePendingIntent != null) && (apiClient != null) && (apiClient.isConnected())) {
            TSLog.logger.debug(TSLog.off(TSGeofence.b(TSGeofence.a(""))));
            LocationServices.GeofencingApi.removeGeofences(apiClient, geofencePendingIntent);
            geofencePendingIntent = null;
        }

        if (!callbacks.isEmpty()) {
            Iterator<TSCallback> cbIterator = callbacks.iterator();
            // Notify our callbacks that we're removed
            JSONArray entering = new JSONArray();
            JSONArray removing = new JSONArray();
            JSONObject params = new JSONObject();

            try {
                params.put(TSGeofence.b(TSGeofence.a("")), entering);
                params.put(TSGeofence.b(TSGeofence.a("")), removing);

                while (cbIterator.hasNext()) {
                    TSCallback callback = cbIterator.next();
                    callback.success(params);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }
    /**
     * Schedule a delayed refresh of geofences with Google Play Services.
     * Rapid-fire geofence additions will only cause Android Location API a single refresh.
     */
    private void scheduleRefresh() {
        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
        } else {
            pendingRefresh = new OneShotRefresh();
        }
        handler.postDelayed(pendingRefresh, refreshDelayMs);
    }

    private void refreshNow() {
        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
            pendingRefresh = null;
        }
        geofenceCount = GeofenceDAO.getInstance(context).count();
        if (started && (lastLocation != null)) {
            evaluateGeofences(lastLocation);
        }
    }

    /**
     * Simple Runnable which performs a single geofence refresh.
     */
    private class OneShotRefresh implements Runnable {
        @Override
        public void run() {
            refreshNow();
        }
    }

    /**
     * Runnable which re-posts itself to periodically re-query closest geofences.
     */
    private class PeriodicRefresh implements Runnable {
        @Override
        public void run() {
            handler.postDelayed(this, fixMaxAgeMs);
            refreshNow();
        }
    }

    public void release() {
        stop();
        apiClient = null;
        instance = null;

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
