/*
 * Runs as an Android Service that keeps location tracking going and switches it between moving and
 * stationary modes. onStartCommand first checks the app signature unless an ApplicationInfo flag
 * is set, then registers on EventBus and may go foreground. Tracking starts once the Google API
 * client is connected, either right away or from the connected event. Activity-recognition results
 * and change-pace tasks both reach setMovingWithTask, which swaps location requests, the
 * stop-timeout alarm and the heartbeat alarm around the shared isMoving, stopTimerStart and
 * pending-request fields. onDestroy unregisters the service from EventBus and cancels both alarms.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.util.JsonKeys;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationService extends Service {

    public static final String REQUEST_ACTION      = Constants.decode(Constants.unpack(""));
    public static final String FORCE_MOVE     = Constants.decode(Constants.unpack(""));
    private static final String STOP_ACTION     = Constants.decode(Constants.unpack(""));
    private static final String LOCATION_ALARM_ACTION    = Constants.decode(Constants.unpack(""));
    private static final String STOP_TIMEOUT_ALARM_ACTION = Constants.decode(Constants.unpack(""));
    private static final String HEARTBEAT_ACTION           = Constants.decode(Constants.unpack(""));

    /**
     * Set by markVerified once a digest algorithm is available, before the checksum is compared.
     */
    private boolean verified = false;

    private BackgroundGeolocation backgroundGeolocation;
    /**
     * Starts as null and is not read or written anywhere in this class.
     */
    private Integer pendingInterval = null;

    /**
     * Set in onStartCommand and cleared in releaseResources, so isRunning reflects whether a live
     * service instance exists.
     */
    private static BackgroundGeolocationService instance     = null;
    private Boolean started     = false;
    /**
     * Gates setMovingWithTask: no mode change happens until startTracking has set this to true.
     */
    private Boolean active      = false;

    /**
     * Tri-state: null means no mode has been applied yet, so the next setMoving counts as a
     * change; isMotionMoving treats null as stationary.
     */
    private Boolean isMoving = null;
    private Boolean foregroundActive = false;
    /**
     * Kept from onStartCommand and reused as the notification id in startForeground.
     */
    private int startId;

    private PendingIntent stopTimeoutIntent = null;
    /**
     * Wall-clock millis when the stop-timeout alarm was scheduled; 0 means no stop timer is
     * running, and several branches test exactly that.
     */
    private long stopTimerStart = 0;
    private Location lastGoodLocation = null;

    /**
     * Deadline built from getStopAfterElapsedMinutes; onActivityRecognitionResult stops the
     * service once a result's time is past it.
     */
    private Date stopAfterDate;

    /**
     * Each pending single-location request is kept so it can be cancelled before a replacement is
     * issued.
     */
    private SingleLocationRequest currentPositionRequest;
    private SingleLocationRequest motionChangeRequest;
    private SingleLocationRequest paceChangeRequest;
    private Intent startIntent;

    private Handler handler = null;
    private Boolean destroyed = false;

    /**
     * Static singleton accessor
     * Useful for checking if service is running
     */
    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Lifecycle override
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Set before the signature check, so isRunning is already true even when that check then
        // calls stopSelf.
        instance = this;

        // The system passes a null intent when it restarts a START_STICKY service, so a
        // replacement intent carrying a boolean extra is built.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(Constants.decode(Constants.unpack("")), true);
        }

        backgroundGeolocation = BackgroundGeolocation.getInstance(this.getApplicationContext(), intent);

        Context context = this.getApplicationContext();

        // The signature check runs only when the flag read by isApplicationFlagSet is absent from
        // the app's flags.
        if (!isApplicationFlagSet(context)) {
            if (!verifyAppSignature(context)) {
                // On failure, logging is set to level 0 and a StartedEvent(false) is posted before
                // the service stops itself.
                TSLog.setLogLevel(0);
                EventBus.getDefault().post(new StartedEvent(false));
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        }

        TSLog.logger.info(TSLog.header(Constants.decode(Constants.unpack(""))));

        this.startIntent = intent;
        this.startId = startId;

        // Register for events.
        EventBus eventBus = EventBus.getDefault();
        // The lock on the shared bus makes the isRegistered check and the register call one step,
        // because onStartCommand can run many times for one instance.
        synchronized (eventBus) {
            if (!eventBus.isRegistered(this)) { eventBus.register(this); }
        }

        if (Settings.getForegroundService()) {
            startForegroundNotification();
        }

        // Start tracking now if GoogleApi is already connected.
        GoogleApiClient client = backgroundGeolocation.getGoogleApiClient();
        if (client.isConnected()) {
            startTracking();
        } else if (client.isConnecting()) {
            TSLog.logger.info(TSLog.info(Constants.decode(Constants.unpack(""))));
        }

        // START_STICKY asks the system to restart the service after its process is killed; that is
        // the case where the null-intent branch above applies.
        return (Settings.getStopOnTerminate()) ? Service.START_NOT_STICKY : Service.START_STICKY;
    }

    /**
     * Google Play Services connected handler.
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        TSLog.logger.info(TSLog.notice(Constants.decode(Constants.unpack(""))));
        startTracking();
    }

    /**
     * Start tracking on  the BackgroundGeolocation object
     */
    private void startTracking() {
        Settings.setEnabled(true);

        started = true;
        active = true;
        // Clearing isMoving means the setMoving call below never takes the same-pace branch, so it
        // always fires a motion-change request and sets up alarms for the stored mode.
        isMoving = null;

        backgroundGeolocation.getGeofenceManager().start();
        backgroundGeolocation.requestActivityUpdates();

        setMoving(Settings.getIsMoving());

        int minutesFromNow = Settings.getStopAfterElapsedMinutes();
        // Example: 30 minutes gives now + 60 * 1000 * 30 = now + 1,800,000 ms; 0 or less leaves
        // any earlier deadline untouched.
        if (minutesFromNow > 0) {
            stopAfterDate = new Date(System.currentTimeMillis() + 60 * 1000 * minutesFromNow);
        }

        EventBus.getDefault().post(new StartedEvent(true));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification() {
        TSLog.logger.info(TSLog.ok(Constants.decode(Constants.unpack(""))));
        foregroundActive = true;

        Context context = this.getApplicationContext();
        PackageManager packageManager = this.getPackageManager();
        ApplicationInfo info = context.getApplicationInfo();

        // Tapping the notification launches the app's launch activity through this PendingIntent.
        Intent notificationIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        String title = Settings.getNotificationTitle();
        // An empty configured title falls back to the app label from the package manager.
        if (title.isEmpty()) {
            title = packageManager.getApplicationLabel(info).toString();
        }

        String color = Settings.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getNotificationIconResId());
        // Color.parseColor throws IllegalArgumentException on an unparseable string; setColor
        // exists only from API 21.
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(intent);

        Notification notification = buildNotification(builder);

        // These flags keep the notification ongoing and stop the user from clearing it while the
        // service is in the foreground.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        startForeground(startId, notification);
    }

    private void stopForegroundNotification() {
        TSLog.logger.info(TSLog.off(Constants.decode(Constants.unpack(""))));
        foregroundActive = false;
        // true also removes the notification.
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        // From API 16 build() is used; older versions fall back to the deprecated
        // getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        }
        return builder.getNotification();
    }

    private int getNotificationIconResId() {
        Context context = this.getApplicationContext();
        String name = Settings.getNotificationIcon();
        int resId = 0;

        if (!name.isEmpty()) {
            // With a null defType, getIdentifier needs a fully qualified "package:type/entry" name
            // and returns 0 when nothing matches.
            resId = context.getResources().getIdentifier(name, null, context.getPackageName());
        }
        // Falls back to the app's own icon when no name is set or the lookup failed.
        if (resId <= 0) {
            resId = context.getApplicationInfo().icon;
        }
        return resId;
    }

    private void scheduleStopTimeout() {
        TSLog.logger.info(TSLog.notice(Constants.decode(Constants.unpack(""))));

        // Any earlier stop timer is cancelled first, so only one stop-timeout alarm is pending at
        // a time.
        cancelStopTimeout();

        Location lastLocation = backgroundGeolocation.getLocationManager().getLastGoodLocation();
        if (lastLocation != null) {
            // The last good fix is kept only if the location manager has one; cancelStopTimeout
            // clears it again.
            lastGoodLocation = lastLocation;
        }

        BackgroundGeolocation.debugTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);

        stopTimerStart = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stopTimerStart);
        // Example: stopTimerStart at 10:00 with a stop timeout of 5 minutes schedules the alarm
        // for 10:05; the long setting is cast to int minutes.
        calendar.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(Constants.decode(Constants.unpack("")));
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so the
        // alarm is delivered to LocationService with the current intent.
        stopTimeoutIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Constants.decode(Constants.unpack("")));

        // From API 23 setExactAndAllowWhileIdle also fires in Doze; from API 19 setExact keeps the
        // time exact; older versions use set, which was exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        }

    }

    private void cancelStopTimeout() {
        // The alarm is cancelled only while a timer is running, but the timer fields below are
        // reset in every case; stopTimeoutIntent itself is left as it is.
        if ((stopTimerStart > 0) && (stopTimeoutIntent != null)) {
            AlarmManager alarmManager  = (AlarmManager) this.getSystemService(Constants.decode(Constants.unpack("")));
            alarmManager.cancel(stopTimeoutIntent);
            TSLog.logger.debug("");
            // The cancel tone plays only while the mode is moving.
            if (isMotionMoving()) {
                BackgroundGeolocation.debugTone(ToneGenerator.TONE_SUP_PIP);
            }
        }
        lastGoodLocation = null;
        stopTimerStart = 0;
    }

    private PendingIntent getHeartbeatIntent() {
        Intent intent = new Intent(this.getApplicationContext(), LocationService.class);
        intent.setAction(Constants.decode(Constants.unpack("")));
        // FLAG_UPDATE_CURRENT with the same request code and action gives back a matching
        // PendingIntent each time, which is what lets cancelHeartbeat find the scheduled alarm.
        return PendingIntent.getService(this.getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Cancel the heartbeat alarm started by #startHeartbeat
     */
    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decode(Constants.unpack(""))));
        AlarmManager alarmManager  = (AlarmManager) this.getSystemService(Constants.decode(Constants.unpack("")));
        alarmManager.cancel(getHeartbeatIntent());
    }

    /**
     * Schedules the repeating heartbeat alarm, firing every interval seconds.
     */
    private void startHeartbeat(Integer interval) {
        // The stored interval decides whether a heartbeat runs at all; the interval argument only
        // sets the timing.
        if (Settings.getHeartbeatInterval() <= 0) {
            return;
        }

        // Cancelling first replaces any existing heartbeat instead of adding a second repeating
        // alarm.
        cancelHeartbeat();

        TSLog.logger.info(TSLog.on(Constants.decode(Constants.unpack("")) + interval + Constants.decode(Constants.unpack(""))));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, interval);

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Constants.decode(Constants.unpack("")));
        // Example: an interval of 60 fires first at now + 60 s and then about every 60,000 ms;
        // from API 19, setRepeating alarms are inexact.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval * 1000, getHeartbeatIntent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // start or stop foreground service according to latest settings.
        if (Settings.changed(Constants.decode(Constants.unpack("")))) {
            boolean foreground = Settings.getForegroundService();
            if (foreground && !foregroundActive) {
                startForegroundNotification();
            } else if (!foreground && foregroundActive) {
                stopForegroundNotification();
            }
        }
        // The heartbeat is rescheduled only while stationary, because setMovingWithTask cancels it
        // on entering moving mode.
        if (Settings.changed(Constants.decode(Constants.unpack(""))) && !Settings.getIsMoving()) {
            int interval = Settings.getHeartbeatInterval();
            if (interval > 0) {
                startHeartbeat(interval);
            } else {
                cancelHeartbeat();
            }
        }

        if (Settings.changed(Constants.decode(Constants.unpack("")))) {
            int minutesFromNow = Settings.getStopAfterElapsedMinutes();
            // A changed value of 0 or less leaves the existing deadline in place.
            if (minutesFromNow > 0) {
                stopAfterDate = new Date(System.currentTimeMillis() + 60 * 1000 * minutesFromNow);
            }
        }
    }

    /**
     * Handler for stop-timeout FIRED
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        TSLog.logger.debug(TSLog.notice(Constants.decode(Constants.unpack(""))));
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Constants.decode(Constants.unpack("")));
        // The alarm is cancelled explicitly and the timer state is cleared, so that
        // setMoving(false) and later results see no running timer.
        alarmManager.cancel(stopTimeoutIntent);

        stopTimeoutIntent = null;
        stopTimerStart = 0;
        lastGoodLocation = null;

        setMoving(false);
    }

    private void stopSelfNow() {
        stopSelf();
    }

    private void reset() {

    }

    private boolean isMotionMoving() { return (isMoving != null) ? isMoving.booleanValue() : false; }

    /**
     * Re-request activity updates
     * @param extras
     */
    private void handleActivityUpdatesStart(Bundle extras) {
        TSLog.logger.info(TSLog.header(Constants.decode(Constants.unpack(""))));

        reset();

        backgroundGeolocation.requestActivityUpdates();

        if (Settings.getIsMoving()) {

        }
    }

    private void handleStopMoving(Bundle extras) {
        TSLog.logger.info(TSLog.off(Constants.decode(Constants.unpack(""))));

        Settings.setIsMoving(false);

        stopSelf();
    }

    private void handleBundleEvent(Bundle bundle) {
        // getBoolean returns false when the key is missing, so a bundle without it is handled as
        // an exit.
        Boolean didEnter = bundle.getBoolean(Constants.decode(Constants.unpack("")));
        Bundle event = new Bundle();
        event.putString(Constants.decode(Constants.unpack("")), Constants.decode(Constants.unpack("")));

        event.putBoolean(Constants.decode(Constants.unpack("")), didEnter);
        event.putBoolean(Constants.decode(Constants.unpack("")), true);
        // The bundle is forwarded to EventBus subscribers before any stop is handled.
        EventBus.getDefault().post(event);

        if (!didEnter) {
            TSLog.logger.info(TSLog.off(Constants.decode(Constants.unpack("")) + bundle));
            // An exit stores the stationary mode and stops the service.
            handleStopMoving(bundle);
        } else {
            TSLog.logger.info(TSLog.on(Constants.decode(Constants.unpack("")) + bundle));
        }
    }

    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // Only enabling a provider triggers a fresh one-off position; the previous provider-change
        // request is cancelled so at most one is pending.
        if (event.isEnabled()) {
            TSLocationManager locationManager = backgroundGeolocation.getLocationManager();
            if (currentPositionRequest != null) { locationManager.cancelRequest(currentPositionRequest); }
            currentPositionRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_PROVIDER_CHANGE);

            // Initialize #isMoving if it hasn't been yet.
            if (isMoving == null) {
                setMoving(Settings.getIsMoving());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onActivityRecognitionResult(ActivityRecognitionResult result) {
        if (!Settings.isValid(this.getApplicationContext())) {
            return;
        }
        DetectedActivity probableActivity = result.getMostProbableActivity();
        String type = JsonKeys.labelFor(probableActivity.getType());
        int confidence = probableActivity.getConfidence();

        TSLog.logger.debug(type + Constants.decode(Constants.unpack("")) + confidence + Constants.decode(Constants.unpack("")));

        // The deadline is compared with the recognition result's own timestamp, not with the
        // current time.
        if ((stopAfterDate != null) && (new Date(result.getTime()).after(stopAfterDate))) {
            TSLog.logger.debug(TSLog.notice(Constants.decode(Constants.unpack(""))));
            stopAfterDate = null;
            stopSelf();
            return;
        }

        // With stop-on-terminate set, any result that arrives after the main activity is gone
        // stops the service.
        if (!backgroundGeolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        // Did we change to a motion activity while we're sitting in a stationary state?
        boolean isMotionActivity   = isMotionMoving();
        boolean isTriggerActivity = Settings.getTriggerActivities().contains(probableActivity.getType());
        // Start means stationary and the detected type is a trigger activity; stop means moving
        // and it is not.
        boolean shouldStart = !isMotionActivity && isTriggerActivity;
        boolean shouldStop  =  isMotionActivity && !isTriggerActivity;
        boolean isDebugging = false;

        // Ignore stop detection while moving when it is disabled.
        if (Settings.getDisableStopDetection() && isMotionActivity && !isTriggerActivity) {
            return;
        }
        long stopTimeout = Settings.getStopTimeout();

        // MOVING -> SOMETHING
        if (shouldStop && (stopTimeout > 0) && (stopTimerStart == 0)) {
            TSLog.logger.info(TSLog.notice(Constants.decode(Constants.unpack("")) + stopTimeout + Constants.decode(Constants.unpack(""))));
            scheduleStopTimeout();
            return;
            // SOMETHING -> STILL but stop-timer has started, waiting for timer to elapse.
        } else if (!isTriggerActivity && (stopTimerStart > 0)) {
            long delta = (System.currentTimeMillis() - stopTimerStart);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(delta);
            TSLog.logger.debug(TSLog.info(Constants.decode(Constants.unpack("")) + stopTimeout + Constants.decode(Constants.unpack("")) + minutes));
            return;
        // SOMETHING -> MOVING before stop-timer fires.
        } else {
            // Reached when a trigger activity arrives or no timer applies, and it resets the timer
            // state; with a stop timeout of 0, shouldStop falls through to here and switches to
            // stationary at once.
            cancelStopTimeout();
        }

        // Handle all mode-changes in #setMoving method.
        if (shouldStart || shouldStop || isDebugging) {
            // Example: with a minimum confidence of 75, a trigger activity at 70 changes nothing
            // and one at 80 switches the mode.
            if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
                setMoving(isTriggerActivity);
            }
        }
    }

    private void setMoving(Boolean moving) {
        setMovingWithTask(moving, null);
    }

    private void setMovingWithTask(Boolean moving, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // Returns without calling the task's callback when tracking is not active or the settings
        // are invalid.
        if (!active || !Settings.isValid(this.getApplicationContext())) { return; }

        TSLog.logger.info(TSLog.notice(Constants.decode(Constants.unpack("")) + isMoving + Constants.decode(Constants.unpack("")) + moving));
        TSLocationManager locationManager = backgroundGeolocation.getLocationManager();
        // Pending single requests are cancelled so that only the newest motion or pace request can
        // call back.
        if (motionChangeRequest != null) { locationManager.cancelRequest(motionChangeRequest); }
        if (paceChangeRequest != null) { locationManager.cancelRequest(paceChangeRequest); }

        // Setting same pace.
        if (moving == isMoving) {
            paceChangeRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, new CurrentPositionCallback(task));
            return;
        }

        // Continuous updates are stopped before the mode flips; getMotionChangePosition below
        // issues the request for the new mode.
        locationManager.stopUpdatingLocation();
        cancelStopTimeout();

        // The heartbeat runs only while stationary.
        if (moving) {
            cancelHeartbeat();
        } else {
            startHeartbeat(Settings.getHeartbeatInterval());
        }
        isMoving = moving;
        // Both the in-memory mode and the stored setting are updated, so a restart through
        // startTracking resumes in the same mode.
        Settings.setIsMoving(moving);
        // Fire the MotionChange event.
        motionChangeRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(task));
    }

    /**
     * Handle ChangePaceTask
     * @param task
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // Each ChangePaceTask posted on EventBus carries the target mode and the callback that
        // receives the result.
        setMovingWithTask(task.isMoving(), task);
    }

    /**
     * onBind is not used in this service.
     */
    @Override
    public IBinder onBind (Intent intent) {
        return null;
    }

    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants.decode(Constants.unpack(""))));
        // Both alarms are cancelled when the activity is destroyed, while the service itself keeps
        // running.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    /**
     * Lifecyle override
     */
    @Override
    public void onDestroy() {
        if (Settings.isValid(this.getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(Constants.decode(Constants.unpack(""))));
        }
        if (handler != null) {
            // A null token removes every pending callback and message from the handler.
            handler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    /**
     * Clean up Service resources
     */
    private void releaseResources() {
        // From here isRunning reports false, and unregistering ends delivery of all subscribed
        // events.
        instance = null;
        destroyed = true;
        // Unregister EventBus.
        EventBus eventBus = EventBus.getDefault();
        synchronized (eventBus) {
            if (eventBus.isRegistered(this)) { eventBus.unregister(this); }
        }

        backgroundGeolocation.onDestroyService();
        cancelStopTimeout();
        cancelHeartbeat();
        // The reference is cleared last, after onDestroyService and both alarm cancellations have
        // run.
        backgroundGeolocation = null;
    }

    private boolean verifyAppSignature(Context context) {
        String packageName = context.getPackageName();
        // May be null when the meta-data entry is missing; equalsIgnoreCase then returns false and
        // the failure path below runs.
        String checksum = getMetaDataKey(context);

        MessageDigest digest;
        try {
            // If the digest algorithm is unavailable, a settings failure is posted and
            // verification fails at once.
            digest = MessageDigest.getInstance(Constants.decode(Constants.unpack("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(Constants.decode(Constants.unpack("")), packageName);
            return false;
        }

        markVerified();
        try {
            // The digest input is the package name joined with two constant strings, encoded in a
            // charset named by a constant; an unsupported charset is logged and then fails.
            byte[] bytes = digest.digest((packageName + Constants.decode(Constants.unpack("")) + Constants.decode(Constants.unpack(""))).getBytes(Constants.decode(Constants.unpack(""))));
            // BigInteger(1, bytes) reads the digest as a non-negative number, and the format width
            // is twice the byte count, e.g. 40 for a 20-byte digest.
            String sha1 = String.format(Constants.decode(Constants.unpack("")) + (bytes.length*2) + Constants.decode(Constants.unpack("")), new BigInteger(1, bytes));

            // The comparison ignores case, so the stored checksum may use upper or lower case.
            if (sha1.equalsIgnoreCase(checksum)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(Constants.decode(Constants.unpack(""))));
        }

        postSettingsFailure(Constants.decode(Constants.unpack("")), packageName);
        return false;
    }

    private void markVerified() {
        verified = true;
    }

    /**
     * Returns the configured key string, or null after posting a settings failure when the entry
     * is absent or the package cannot be found.
     */
    private String getMetaDataKey(Context context) {
        try {
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares no meta-data at all.
            Bundle metaData = appInfo.metaData;
            String value = (metaData != null) ? metaData.getString(Constants.decode(Constants.unpack(""))) : null;
            if (value != null) {
                return value;
            }
            postSettingsFailure(Constants.decode(Constants.unpack("")), Constants.decode(Constants.unpack("")));
        } catch (PackageManager.NameNotFoundException e) {
            postSettingsFailure(Constants.decode(Constants.unpack("")), Constants.decode(Constants.unpack("")) + context.getPackageName());
        }
        return null;
    }


    /**
     * Failures go out as events, not exceptions; the caller chooses the return value.
     */
    private static void postSettingsFailure(String status, String packageName) {
        SettingsFailureEvent event = new SettingsFailureEvent(status, packageName);
        EventBus.getDefault().post(event);
    }

    private boolean isApplicationFlagSet(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                // The flag's bit value is read by reflection from a static int field of
                // ApplicationInfo named by a constant; any reflection failure is logged and counts
                // as unset.
                Field field = ApplicationInfo.class.getDeclaredField(Constants.decode(Constants.unpack("")));
                field.getInt(field);
                int flag = field.getInt(field);

                // The app counts as flagged only when that bit is set in its flags.
                return (appInfo.flags & flag) != 0;

            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Receives the motion-change position and passes the outcome to the change-pace task; when
     * setMoving supplies a null task, success does nothing.
     */
    private class MotionChangeCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;

        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }
        @Override
        public void success(Object object) {
            if (task != null) {
                task.getCallback().success(object);
            }
        }

        @Override
        public void error(Object object) {
            isMoving = null; // <-- reset the #isMoving flag so next attempt will change mode.
            if (task != null) {
                task.getCallback().error(object);
            }
        }
    };

    /**
     * Used for same-mode requests: it only forwards success or error to the task, if one was
     * supplied, and leaves isMoving unchanged.
     */
    private class CurrentPositionCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;

        public CurrentPositionCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }

        @Override
        public void success(Object object) {
            if (task != null) {
                task.getCallback().success(object);
            }
        }

        @Override
        public void error(Object object) {
            if (task != null) {
                task.getCallback().error(object);
            }
        }
    };
}
