/*
 * Handles each alarm that the schedule manager arms, where a boolean extra says whether tracking
 * should turn on or off. It records that state in Settings and has TSScheduleManager arm the next
 * alarm from now. It then starts or stops BackgroundGeolocationService and posts a ScheduleEvent.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * {@link IntentService} triggered by {@link android.app.PendingIntent}s on schedule enable/disable.
 */
public class ScheduleAlarmService extends IntentService {

    public static String alarmAction = ScheduleEvent.d(ScheduleEvent.c(""));

    public ScheduleAlarmService() {
        super(ScheduleEvent.d(ScheduleEvent.c("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as false, so an intent without it is handled as a disable alarm.
        Boolean enable = intent.getBooleanExtra(ScheduleEvent.d(ScheduleEvent.c("")), false);
        // Adapter#getInstance will initialize the BackgroundGeolocation Adapter.
        BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        Settings.load(getApplicationContext());
        // If the scheduler was switched off after this alarm was armed, the alarm changes nothing
        // and the service ends.
        if (Settings.getSchedulerEnabled() != true) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.d(ScheduleEvent.c(""))));
            stopSelf();
            return;
        }

        TSLog.logger.info(TSLog.header(ScheduleEvent.d(ScheduleEvent.c("")) + enable));

        // This is stored before evaluateSchedule, which takes Settings.getEnabled() as its
        // enabling flag and so arms the opposite transition next.
        Settings.setEnabled(enable);

        // Delegate rescheduling to TSScheduleManager
        TSScheduleManager.getInstance().evaluateSchedule(getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);
        if (enable) {
            if (!BackgroundGeolocationService.isRunning()) {
                startService(serviceIntent);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(serviceIntent);
        }
        EventBus.getDefault().post(new ScheduleEvent(enable));
    }
}
