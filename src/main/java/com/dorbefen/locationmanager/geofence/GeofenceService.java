/*
 * Handles geofence transition intents that Play Services sends through the PendingIntent built in
 * GeofenceMonitor, on the IntentService worker thread. Each event is logged along with its
 * triggering geofences. The triggering location then gets a marker extra plus battery level and
 * charging state. Finally the event goes onto the default EventBus for enter, exit or dwell
 * transitions.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {
    private static final String threadName           = TSGeofence.b(TSGeofence.a(""));

    public GeofenceService() {

        // IntentService needs a worker-thread name from this no-argument constructor, which the
        // system calls to create the service.
        super(TSGeofence.b(TSGeofence.a("")));
    }

    /**
     * At this point geofence transitions are handled.
     * Fire events to the interested parties (background-geolocation)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // Error events return before logging or posting, so subscribers only get valid
        // transitions.
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.b(TSGeofence.a("")) + event.getErrorCode()));

            return;
        }

        // Get the transition type.
        String transitionLabel = TSGeofence.b(TSGeofence.a(""));
        // Unknown transition codes keep the default label set just above.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionLabel = TSGeofence.b(TSGeofence.a(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionLabel = TSGeofence.b(TSGeofence.a(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transitionLabel = TSGeofence.b(TSGeofence.a(""));
                break;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.b(TSGeofence.a("")) + transitionLabel));
        for (Geofence gf : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(gf.getRequestId()));
        }
        sb.append(TSGeofence.b(TSGeofence.a("")));
        TSLog.logger.info(sb.toString());
        // Figure-out current location and put onto geofence-event.
        Location location = event.getTriggeringLocation();
        Bundle extras = location.getExtras();
        // A Location without extras gives null here, so a new Bundle is made and attached by
        // setExtras below.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(TSGeofence.b(TSGeofence.a("")), TSGeofence.b(TSGeofence.a("")));

        // Read battery level and charging state from the sticky battery broadcast onto the location extras.
        IntentFilter filter = new IntentFilter(TSGeofence.b(TSGeofence.a("")));
        Intent batteryStatus = this.registerReceiver(null, filter);
        if (batteryStatus != null) {
            // Float casts avoid integer division: 50 and 100 give 0.5, not 0. If both extras are
            // missing, -1 / -1 gives 1.0.
            float batteryLevel = ((float)batteryStatus.getIntExtra(TSGeofence.b(TSGeofence.a("")), -1) / (float)batteryStatus.getIntExtra(TSGeofence.b(TSGeofence.a("")), -1));
            extras.putFloat(TSGeofence.b(TSGeofence.a("")), batteryLevel);
            int status = batteryStatus.getIntExtra(TSGeofence.b(TSGeofence.a("")), -1);
            // A full battery counts as charging too.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                 status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(TSGeofence.b(TSGeofence.a("")), isCharging);
        }
        location.setExtras(extras);

        // Any other transition code is dropped here and nothing is posted.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                EventBus.getDefault().post(event);
                break;
        }
    }
}
