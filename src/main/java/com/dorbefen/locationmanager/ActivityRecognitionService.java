/*
 * Forwards activity-recognition results from incoming intents to the default EventBus, but only
 * when the most probable activity is one of six movement or stillness types. The service registers
 * with the EventBus for its whole lifetime, from onCreate to onDestroy. While registered, it
 * receives any NoSubscriberEvent the bus posts and stops itself in response. A private helper maps
 * activity type codes to names, with a fallback for unlisted codes.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * Receives activity-recognition results and posts the relevant ones to the EventBus.
 */
public class ActivityRecognitionService extends IntentService {

    private static final String TAG = Constants.a(Constants.h(""));
    public ActivityRecognitionService() {
        // The name given to IntentService becomes its worker thread's name; onHandleIntent runs
        // there, one intent at a time.
        super(Constants.a(Constants.h("")));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration happens before any intent is handled, so NoSubscriberEvent can reach this
        // service from the start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from calling a destroyed service.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Only the most probable activity decides; other types, such as UNKNOWN or TILTING,
            // fall through without a post.
            switch(result.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    // The whole result is posted, so subscribers also see every detected activity
                    // and its confidence.
                    EventBus.getDefault().post(result);
                    break;
            }
        }
    }

    private String getActivityName(int activityType) {
        switch(activityType) {
            case DetectedActivity.IN_VEHICLE:
                return Constants.a(Constants.h(""));
            case DetectedActivity.ON_BICYCLE:
                return Constants.a(Constants.h(""));
            case DetectedActivity.ON_FOOT:
                return Constants.a(Constants.h(""));
            case DetectedActivity.STILL:
                return Constants.a(Constants.h(""));
            case DetectedActivity.UNKNOWN:
                return Constants.a(Constants.h(""));
            case DetectedActivity.TILTING:
                return Constants.a(Constants.h(""));
            case DetectedActivity.WALKING:
                return Constants.a(Constants.h(""));
            case DetectedActivity.RUNNING:
                return Constants.a(Constants.h(""));
        }
        // Fallback for any type code not among the eight cases.
        return Constants.a(Constants.h(""));
    }
    
}
