/*
 * Runs alarm- and location-driven work on an IntentService worker thread, dispatching on the
 * intent's action. If Settings are not loaded, it cancels the alarm that matches the action and
 * stops. If the settings are invalid, it just stops. Otherwise the action is routed to one of
 * three handlers. Location intents are tagged with battery state, a request id and a random UUID,
 * then posted as one of three event types. Heartbeat and stop-timeout intents post their events
 * only while tracking is enabled. The service stays registered with the EventBus for its lifetime
 * and stops itself when a NoSubscriberEvent arrives.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handles location, heartbeat and stop-timeout intents and posts them to the EventBus.
 */
public class LocationService extends IntentService {
    private static final String TAG = Constants.a(Constants.h(""));

    private static final float MINIMUM_ACCURACY = 1000;

    public static final String EVENT_LOCATION = Constants.a(Constants.h(""));
    public static final String EVENT_STOP_TIMEOUT = Constants.a(Constants.h(""));
    public static final String EVENT_HEARTBEAT = Constants.a(Constants.h(""));
    public static final String EVENT_WATCH_POSITION = Constants.a(Constants.h(""));

    // Request-codes of the service's PendingIntents.
    public static final int LOCATION_REQUEST_CODE = 1;
    /**
     * Each action gets its own request code, so the PendingIntents for the different alarms do not
     * replace one another.
     */
    public static final int HEARTBEAT_REQUEST_CODE = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(Constants.a(Constants.h("")));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        // If Settings are not yet loaded, stop this stray service from operating
        if (!Settings.isLoaded())
        {
            TSLog.logger.warn(TSLog.warn(Constants.a(Constants.h(""))));

            // Figure out alarm request-code that matches this intent-action
            int requestCode = 0;
            // The location action is matched with contains rather than equality because it may
            // carry a request-id suffix, as parsed in onLocation.
            if (action.toLowerCase().contains(Constants.a(Constants.h("")))) {
                requestCode = LOCATION_REQUEST_CODE;
            }
            else if (action.equalsIgnoreCase(Constants.a(Constants.h(""))))
            {
                requestCode = WATCH_POSITION_REQUEST_CODE;
            }
            else if (action.equalsIgnoreCase(Constants.a(Constants.h(""))))
            {
                requestCode = STOP_TIMEOUT_REQUEST_CODE;

            } else if (action.equalsIgnoreCase(Constants.a(Constants.h("")))) {
                requestCode = HEARTBEAT_REQUEST_CODE;
            }

            // A PendingIntent built from the same request code and an equal intent matches the one
            // the alarm was set with, which lets cancel remove that alarm. An action that matched
            // no branch keeps request code 0.
            PendingIntent alarmPI = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.a(Constants.h("")));
            alarmMgr.cancel(alarmPI);

            stopSelf();
            return;
        }

        // Stop when the stored settings are not valid.
        if (!Settings.isValid(getApplicationContext())) {
            stopSelf();
            return;
        }

        // Location and watch-position intents share one handler, which tells them apart later by
        // request id and action.
        if (action.toLowerCase().contains(Constants.a(Constants.h("")))
                || action.equalsIgnoreCase(Constants.a(Constants.h(""))))
        {
            onLocation(intent);
        }
        else if (action.equalsIgnoreCase(Constants.a(Constants.h("")))) {
            onStopTimeout(intent);
        }
        else if (action.equalsIgnoreCase(Constants.a(Constants.h(""))))
        {
            onHeartbeat(intent);
        }
    }

    /**
     * Stops this service when an event is posted that has no subscriber.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event)
    {
        TSLog.logger.warn(TSLog.warn(Constants.a(Constants.h(""))));
        stopSelf();
    }

    /**
     * Handles an intent carrying a LocationResult.
     * @param intent The intent that started this service
     */
    private void onLocation(Intent intent)
    {
        if (LocationResult.hasResult(intent)) {
            // Prepare some logging.
            final StringBuffer msg = new StringBuffer();
            msg.append(TSLog.header(Constants.a(Constants.h("")) + intent.getAction()));

            // A numeric part in the action is the id of a single-location request.
            Integer requestId = null;

            String intentAction = intent.getAction();

            if (intentAction != null) {
                // Only the second part matters and it must be numeric, since Integer.valueOf
                // throws otherwise. For example, an action whose parts are a prefix and "7" gives
                // requestId 7. An action with no separator leaves requestId null.
                String[] parts = intentAction.split(Constants.a(Constants.h("")));

                if (parts.length > 1) {
                    requestId = Integer.valueOf(parts[1]);
                }
            }

            LocationResult result = LocationResult.extractResult(intent);
            // Battery state is read once per intent, so every location in the batch gets the same
            // level and charging flag.
            Bundle metaData = getMetaData(this);
            Float batteryLevel = metaData.getFloat(Constants.a(Constants.h("")));
            Boolean isCharging = metaData.getBoolean(Constants.a(Constants.h("")));

            for(Location location : result.getLocations()) {
                Bundle extras = location.getExtras();
                // Locations without extras get a fresh Bundle, which setExtras attaches after the
                // loop body fills it.
                if (extras == null) {
                    extras = new Bundle();
                }

                if (requestId != null) {
                    extras.putInt(Constants.a(Constants.h("")), requestId);
                }
                extras.putFloat(Constants.a(Constants.h("")), batteryLevel);
                extras.putBoolean(Constants.a(Constants.h("")), isCharging);
                // Each location gets its own random UUID, even when several arrive in one result.
                extras.putString(Constants.a(Constants.h("")), UUID.randomUUID().toString());
                msg.append(TSLog.boxRow(Constants.a(Constants.h("")) + location.toString()));
                location.setExtras(extras);
            }
            TSLog.logger.debug(msg.toString());
            // The id check comes first, so an action carrying a request id is posted as a
            // SingleLocationResult even if it also matches the watch-position name. Both wrapped
            // results carry only the last location.
            if (requestId != null) {
                EventBus.getDefault().post(
                        new SingleLocationResult(requestId, result.getLastLocation()));
            } else if (Constants.a(Constants.h("")).equalsIgnoreCase(intentAction)) {
                EventBus.getDefault().post(new WatchPositionResult(result.getLastLocation()));
            } else {
                // Otherwise post the plain location result.
                EventBus.getDefault().post(result);
            }
        }
    }

    /** Reads battery level and charging state from the sticky battery broadcast. */
    public static Bundle getMetaData(Context context) {
        Bundle metaData = new Bundle();
        Float batteryLevel = -1.0f;
        Boolean isCharging = false;

        // Registering a null receiver only returns the current sticky battery intent; no receiver
        // stays registered.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Constants.a(Constants.h(""))));
        if (batteryStatus != null && batteryStatus.hasExtra(Constants.a(Constants.h(""))))
        {
            // The level is divided by the scale to give a fraction; for example, level 45 with
            // scale 100 gives 0.45. Without a battery intent, or without the checked extra, the
            // defaults -1 and false are kept.
            batteryLevel = (float)batteryStatus.getIntExtra(Constants.a(Constants.h("")), -1) / (float)batteryStatus.getIntExtra(Constants.a(Constants.h("")), -1);
            int status = batteryStatus.getIntExtra(Constants.a(Constants.h("")), -1);
            // A full battery counts as charging, as does one that is actually charging.
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        metaData.putFloat(Constants.a(Constants.h("")), batteryLevel);
        metaData.putBoolean(Constants.a(Constants.h("")), isCharging);
        return metaData;
    }

    /**
     * Posts a HeartbeatEvent while tracking is enabled; otherwise stops this service.
     *
     * @param intent The intent that started this service
     */
    private void onHeartbeat(Intent intent) {
        // The enabled flag is read when the intent is handled, so a heartbeat arriving after
        // tracking was turned off produces no event.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }

        TSLog.logger.debug(Constants.a(Constants.h("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    /**
     * Posts a StopTimeoutEvent while tracking is enabled; otherwise stops this service.
     * @param intent The intent that started this service
     */
    private void onStopTimeout(Intent intent) {
        // As with heartbeats, a stop-timeout that arrives after tracking was disabled is dropped
        // rather than posted.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }

        TSLog.logger.debug("");
        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
