package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceMonitor;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.tslocationmanager.BuildInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's singleton: holds the application context, the Play services client and the managers that
 * BackgroundGeolocationService drives.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, Application.ActivityLifecycleCallbacks {

    /**
     * The interval is in milliseconds: 10000 asks for activity updates about every 10 seconds.
     */
    private static final long ACTIVITY_RECOGNITION_INTERVAL = 10000;

    private static BackgroundGeolocation instance;
    /**
     * This is static and separate from instance, so getLocationDAO works without building the
     * singleton.
     */
    private static SQLiteLocationDAO locationDAO;

    private final Context context;
    private GoogleApiClient googleApiClient;
    private TSLocationManager locationManager;
    // The host app's launcher activity, looked up once.
    private final String mainActivityName;
    /**
     * Only the lifecycle callbacks for the activity named mainActivityName change this. It stays
     * false when there is no launcher activity or callbacks were never registered.
     */
    private boolean mainActivityActive = false;

    private final BroadcastReceiver providerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The event says whether either provider is on. It is posted on every
            // PROVIDERS_CHANGED broadcast, even when that combined value did not change.
            boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            EventBus.getDefault().post(new LocationProviderChangeEvent(enabled));
        }
    };

    /**
     * The intent is not read. The first call builds the instance and later contexts are ignored.
     * Only the application context is kept, so the static never holds an Activity.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This is null when the package has no launch intent; isMainActivity then never matches.
        mainActivityName = ((launch != null) && (launch.getComponent() != null)) ? launch.getComponent().getClassName() : null;
        TSLog.init(context);
        Settings.load(context);
        // With any other kind of context, lifecycle callbacks are not registered and
        // mainActivityActive never changes.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
        context.registerReceiver(providerChangeReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * The client is built and connect() is called only once. Connecting is asynchronous, so the
     * returned client may not be connected yet; onConnected posts GooglePlayServicesConnectedEvent
     * when it is.
     */
    public synchronized GoogleApiClient getGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
        }
        return googleApiClient;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        TSLog.logger.info(TSLog.ok("Google Play services connected"));
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        TSLog.logger.warn(TSLog.warn("Google Play services connection suspended: " + cause));
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        TSLog.logger.error(TSLog.error("Google Play services connection failed: " + result));
    }

    /**
     * This is looked up through GeofenceMonitor on each call; calling it also creates the Play
     * services client if needed.
     */
    public GeofenceMonitor getGeofenceManager() {
        return GeofenceMonitor.getInstance(context, getGoogleApiClient());
    }

    /**
     * The manager is built on the first call, which also creates the Play services client and
     * starts connecting it.
     */
    public synchronized TSLocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = new TSLocationManager(context, getGoogleApiClient());
        }
        return locationManager;
    }

    private PendingIntent getActivityRecognitionIntent() {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        // Request code 0 and an equal Intent make every call return a matching PendingIntent,
        // which removeActivityUpdates needs to find the one passed to requestActivityUpdates.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void requestActivityUpdates() {
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(getGoogleApiClient(), ACTIVITY_RECOGNITION_INTERVAL, getActivityRecognitionIntent());
    }

    public void startOnBoot() {
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    public void startSchedule() {
        TSScheduleManager.getInstance().start(context);
    }

    public boolean isMainActivityActive() {
        return mainActivityActive;
    }

    /**
     * Stops what the service started: location and activity updates, geofence monitoring.
     */
    public void onDestroyService() {
        getLocationManager().stopUpdatingLocation();
        // Removal goes through the client, so it is only attempted while connected; otherwise this
        // step is skipped.
        if (getGoogleApiClient().isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(getGoogleApiClient(), getActivityRecognitionIntent());
        }
        getGeofenceManager().stop();
    }

    /**
     * Asks the service to change to moving or stationary; the callback answers with the location.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        // Whichever subscriber takes ChangePaceTask answers the callback; nothing here calls it.
        EventBus.getDefault().post(new ChangePaceTask(isMoving, callback));
    }

    /**
     * Plays a ToneGenerator tone when the debug setting is on.
     */
    public static void debugTone(int tone) {
        if (Settings.getDebug()) {
            // Volume is 100 on the 0 to 100 scale and the tone lasts 1000 ms. A new ToneGenerator
            // is made on each call.
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(tone, 1000);
        }
    }

    public static String getBroadcastAction(String event) {
        // For example, event "location" gives the library package name followed by
        // ".event.location".
        return BuildInfo.LIBRARY_PACKAGE_NAME + ".event." + event;
    }

    /**
     * Synchronized on the class, like getInstance, so one DAO is built even when first calls race.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    private boolean isMainActivity(Activity activity) {
        // This compares exact class names, so subclasses of the launcher activity never match.
        return activity.getClass().getName().equals(mainActivityName);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isMainActivity(activity)) {
            mainActivityActive = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isMainActivity(activity)) {
            mainActivityActive = false;
            // Posted only for the main activity; other activities change nothing here.
            EventBus.getDefault().post(new ActivityDestroyed());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Posted for BackgroundGeolocationService to move to moving or stationary.
     */
    public static class ChangePaceTask {
        private final boolean isMoving;
        private final TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /**
     * Posted when the host app's main activity is destroyed.
     */
    public static class ActivityDestroyed {
    }
}
