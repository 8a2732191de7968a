package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.geofence.GeofenceMonitor;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Keeps the SingleLocationRequests by id and routes the locations that reach them; keeps the last good
 * location of the tracking updates and hands it on to the GeofenceMonitor.
 */
public class TSLocationManager {
    private final Context context;
    private final GoogleApiClient googleApiClient;
    private final Map<Integer, SingleLocationRequest> requests = new HashMap<>();
    private Location lastGoodLocation;

    public TSLocationManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.googleApiClient = googleApiClient;
        // Registered at construction so that the @Subscribe methods below receive results and
        // timeouts.
        EventBus.getDefault().register(this);
    }

    public SingleLocationRequest getCurrentPosition(int action) {
        return getCurrentPosition(action, null);
    }

    public SingleLocationRequest getCurrentPosition(int action, TSCallback callback) {
        return keep(SingleLocationRequest.getCurrentPosition(context, googleApiClient, action, callback));
    }

    public SingleLocationRequest getMotionChangePosition(TSCallback callback) {
        return keep(SingleLocationRequest.getMotionChangePosition(context, googleApiClient, callback));
    }

    /**
     * The map is a plain HashMap, so keep, take and the block in onSingleLocationResult all run
     * under the same lock.
     */
    private synchronized SingleLocationRequest keep(SingleLocationRequest request) {
        requests.put(request.id, request);
        return request;
    }

    private synchronized SingleLocationRequest take(int id) {
        return requests.remove(id);
    }

    /**
     * The request is removed before it is finished, so a late result or timeout for its id is
     * ignored.
     */
    public void cancelRequest(SingleLocationRequest request) {
        take(request.id);
        request.finish();
    }

    /**
     * Removes the tracking updates that Play services sends LocationService.
     */
    public void stopUpdatingLocation() {
        // On a disconnected client the Play services call would throw, so nothing is removed here.
        if (googleApiClient.isConnected()) {
            Intent intent = new Intent(context, LocationService.class);
            intent.setAction(LocationService.EVENT_LOCATION);
            // A PendingIntent matches by request code and intent. These must equal the ones the
            // updates were requested with, or nothing is removed.
            PendingIntent pendingIntent = PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
        }
    }

    public Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    @Subscribe
    public void onSingleLocationResult(SingleLocationResult result) {
        SingleLocationRequest request;
        // Lookup, add and remove happen as one step under the lock, so a request completes and is
        // removed only once. finish and the callback run outside the lock.
        synchronized (this) {
            request = requests.get(result.getId());
            // A result for an id that is no longer held, because it was cancelled, timed out or
            // already complete, is dropped.
            if (request == null) {
                return;
            }
            request.addLocation(result.getLocation());
            if (!request.isComplete()) {
                return;
            }
            requests.remove(request.id);
        }
        request.finish();
        if (request.callback != null) {
            request.callback.success(request.getBestLocation());
        }
    }

    /**
     * A SingleLocationRequest posts itself when it times out with no location.
     */
    @Subscribe
    public void onSingleLocationTimeout(SingleLocationRequest request) {
        // Null means the request was already completed or cancelled. In that case there is no
        // warning and no error callback.
        if (take(request.id) == null) {
            return;
        }
        TSLog.logger.warn(TSLog.warn("Location request " + request.id + " timed out"));
        if (request.callback != null) {
            request.callback.error("Location request timed out");
        }
    }

    @Subscribe
    public void onLocationResult(LocationResult result) {
        // Only the newest location of the batch is kept and passed on.
        Location location = result.getLastLocation();
        if (location == null) {
            return;
        }
        lastGoodLocation = location;
        GeofenceMonitor.getInstance(context, googleApiClient).onLocationUpdate(location, Settings.getIsMoving());
    }
}
