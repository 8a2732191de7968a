/*
 * Turns the weekly schedule entries held in Settings into one pending alarm that toggles tracking.
 * Entries are parsed into Schedule objects, sorted by start and cached in a process-wide instance.
 * evaluateSchedule aligns each entry to a given day and finds the first one still running on that
 * weekday. It then arms ScheduleAlarmService for that entry's start or end; when tracking is off
 * and no entry fits, it steps forward a day at a time. Each fired alarm makes ScheduleAlarmService
 * call evaluateSchedule again, so alarms chain one after another, and a schedule config change
 * reloads the cache and restarts the cycle.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class TSScheduleManager {
    /**
     * Filled by loadSchedules and emptied only by reschedule. alignToDate rewrites each entry's
     * calendars in place on every evaluation.
     */
    private List<Schedule> schedules = new ArrayList<Schedule>();
    private SimpleDateFormat dateFormat;

    private static TSScheduleManager instance;

    /**
     * Creates the shared instance on first use; after destroy the next call builds and registers a
     * new one.
     */
    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    public TSScheduleManager() {
        // Create a DateFormat for scheduler's times
        this.dateFormat = new SimpleDateFormat(ScheduleEvent.d(ScheduleEvent.c("")), Locale.US);

        // Registration lets onConfigChange receive ConfigChangeEvents, and the check avoids
        // registering the same object twice with EventBus.
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * Runs on an EventBus background thread; reschedule is synchronized, so it cannot interleave
     * with start or evaluateSchedule.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Handle change in schedule
        if (Settings.changed(ScheduleEvent.d(ScheduleEvent.c("")))) {
            reschedule(event.getContext());
        }
    }

    /**
     *  Start the scheduler
     */
    public synchronized void start(Context context) {
        // Load schedules into memory
        if (this.schedules.isEmpty()) {
            // With no usable entries the scheduler is switched off and any pending alarm is
            // cancelled instead of starting.
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            // Loaded entries plus the flag already set mean start already ran, so it returns
            // without arming a second alarm.
            TSLog.logger.warn(ScheduleEvent.d(ScheduleEvent.c("")));
            return;
        }
        // Enable scheduler in preferences.
        Settings.setSchedulerEnabled(true);

        // Builds one log block with a row per parsed entry, taken from Schedule.toString.
        StringBuffer buf = new StringBuffer();
        buf.append(TSLog.header(ScheduleEvent.d(ScheduleEvent.c(""))));
        for (Schedule schedule : this.schedules) {
            buf.append(TSLog.boxRow(schedule.toString()));
        }
        buf.append(ScheduleEvent.d(ScheduleEvent.c("")));
        TSLog.logger.info(buf.toString());

        // Arms the first alarm from the current time, passing whether tracking is currently on.
        evaluateSchedule(context, Calendar.getInstance(Locale.US), Settings.getEnabled());
    }

    /**
     * Stop the scheduler
     */
    public void stop(Context context) {
        // The log line appears only on a real on-to-off change, but the flag is cleared and the
        // alarm cancelled either way.
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(ScheduleEvent.d(ScheduleEvent.c(""))));
        }

        Settings.setSchedulerEnabled(false);
        cancelAlarm(context);
    }

    /**
     * Convenience method for rescheduling
     */
    public synchronized void reschedule(Context context) {
        // Emptying the cache makes the next start or evaluateSchedule reparse the schedule from
        // Settings.
        this.schedules.clear();

        // Only a running scheduler is restarted; when it is off, the emptied cache is simply
        // reloaded on the next start.
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(ScheduleEvent.c(""))));

            // The old alarm is cancelled and the flag cleared first, so start passes its
            // already-running check, reloads entries, sets the flag again and arms a fresh alarm.
            cancelAlarm(context);
            Settings.setSchedulerEnabled(false);
            start(context);
        }
    }

    /**
     * Core method which sets the next alarm according to our schedule entries.
     * This method will recursively call itself until next proper alarm is found.
     */
    public synchronized void evaluateSchedule(Context context, Calendar calendar, Boolean enabling) {
        // Ensure schedules are loaded.
        if (this.schedules.isEmpty() && !loadSchedules()) {
            stop(context);
            return;
        }

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the entries' day
        // numbers are compared against these values.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(ScheduleEvent.c("")) + dayOfWeek + ScheduleEvent.d(ScheduleEvent.c(""))));

        // Align each schedule to today's date and try to find a schedule which contains our day-of-week.
        Schedule schedule = null;
        // Takes the first entry, in load order, that covers this weekday and whose aligned end is
        // still ahead. Example: at Tuesday 18:00 with Tuesday entries 09:00-17:00 and 20:00-02:00,
        // the first is skipped because its end has passed. The second is chosen, and alignToDate
        // has moved its end to Wednesday 02:00.
        for (Schedule entry : this.schedules) {
            // Align each schedule entry to current date for comparisons
            entry.alignToDate(calendar);
            if (entry.containsDay(dayOfWeek)) {
                // Skip entries whose end-time has already passed.
                if (calendar.before(entry.endCalendar)) {
                    schedule = entry;
                    break;
                }
            }
        }

        if (schedule != null) {
            // Immediate start?
            if ((calendar.after(schedule.startCalendar)) && (calendar.before(schedule.endCalendar))) {
                // Inside the window: if tracking is off, an enable alarm is set for this instant
                // so it fires at once; if it is already on, only the disable alarm at the entry's
                // end is needed.
                if (!enabling) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(ScheduleEvent.c(""))));
                    // Enable the tracker
                    setAlarm(context, true, calendar);
                } else {
                    // Update the end-alarm
                    setAlarm(context, false, schedule.endCalendar);
                }
            }
            // Reschedule alarm to start-time
            else if (calendar.before(schedule.startCalendar)) {
                // Before the window: tracking that is on gets a disable alarm at this instant, and
                // tracking that is off waits for an enable alarm at the entry's start.
                if (enabling) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(ScheduleEvent.c(""))));
                    setAlarm(context, false, calendar);
                } else {
                    setAlarm(context, true, schedule.startCalendar);
                }
            }
            // Reschedule alarm to start tomorrow
            else if (calendar.after(schedule.endCalendar)) {
                if (enabling) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(ScheduleEvent.c(""))));
                    setAlarm(context, false, calendar);
                } else {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(ScheduleEvent.c(""))));
                    calendar.add(Calendar.DATE, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    evaluateSchedule(context, calendar, enabling);
                }
            } else {
                TSLog.logger.warn(TSLog.warn(ScheduleEvent.d(ScheduleEvent.c(""))));
            }
        } else {
            // No entry remains for this day: tracking that is on is disabled at once; otherwise
            // the search moves to the next day and recurses.
            if (enabling) {
                TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(ScheduleEvent.c(""))));
                setAlarm(context, false, calendar);
            } else {
                TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(ScheduleEvent.c("")) + dayOfWeek + ScheduleEvent.d(ScheduleEvent.c(""))));
                // Seconds and milliseconds keep their values. Example: at Saturday 23:30:15 with
                // entries only for days 2 to 6, the search steps to Sunday 00:00:15 and finds
                // nothing. It then steps to Monday 00:00:15, where an entry running 08:00-17:00
                // yields an enable alarm at Monday 08:00.
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                // Invoke recursion
                evaluateSchedule(context, calendar, enabling);
            }
        }
    }

    /**
     * Cancels a Schedule alarm
     */
    private void cancelAlarm(Context context) {
        // Must match the service PendingIntent used by setAlarm
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, ScheduleAlarmService.class), 0);
        // Request code 0 and the same target service as setAlarm make this PendingIntent match the
        // armed one; extras are ignored when PendingIntents are matched, so the absent boolean
        // extra does not matter.
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ScheduleEvent.d(ScheduleEvent.c("")));
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Sets a schedule alarm for desired time
     */
    private void setAlarm(Context context, Boolean enabling, Calendar calendar) {
        Context appContext = context.getApplicationContext();
        Locale locale = Locale.getDefault();

        TSLog.logger.info(TSLog.calendar(ScheduleEvent.d(ScheduleEvent.c("")) + (enabling ?  ScheduleEvent.d(ScheduleEvent.c("")) : ScheduleEvent.d(ScheduleEvent.c(""))) + ScheduleEvent.d(ScheduleEvent.c("")) + this.dateFormat.format(calendar.getTime()) + ScheduleEvent.d(ScheduleEvent.c("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

        // Setup a PendingIntent for this alarm
        Intent serviceIntent = new Intent(appContext, ScheduleAlarmService.class);
        serviceIntent.putExtra(ScheduleEvent.d(ScheduleEvent.c("")), enabling);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier schedule PendingIntent, so
        // each new alarm supersedes the previous one and carries the latest enable flag.
        PendingIntent pending = PendingIntent.getService(appContext, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Get the AlarmManager service
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(ScheduleEvent.d(ScheduleEvent.c("")));

        // Uses the most precise wakeup call each API level offers: from M the alarm may fire
        // during Doze, from KitKat it is exact, and before KitKat plain set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        }

    }

    /**
     * Loads a collection of SCHEDULE events into memory
     */
    private boolean loadSchedules() {
        // An absent or empty schedule returns false, and both start and evaluateSchedule then stop
        // the scheduler.
        JSONArray schedules = Settings.getSchedule();
        if ((schedules == null) || (schedules.length() == 0)) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.d(ScheduleEvent.c(""))));
            return false;
        }
        // Each entry is parsed on its own; one that throws JSONException or
        // IllegalArgumentException is logged and skipped. NumberFormatException from day parsing
        // is an IllegalArgumentException, so it is skipped too. The method returns false only if
        // no entry survives.
        for (int n=0;n<schedules.length();n++) {
            try {
                Schedule schedule = new Schedule(schedules.getString(n));
                this.schedules.add(schedule);
            } catch (JSONException | IllegalArgumentException e) {
                TSLog.logger.error(TSLog.error(ScheduleEvent.d(ScheduleEvent.c(""))), e);
            }
        }
        // sort schedule by start-date.
        Collections.sort(this.schedules, new Comparator<Schedule>() {
            // Orders entries by start instant, earliest first. Equal starts compare as 0, and
            // Collections.sort is stable, so such entries keep their configured order.
            public int compareByStart(Schedule a, Schedule b) {
                if (a.startCalendar.before(b.startCalendar)) {
                    return -1;
                }
                if (a.startCalendar.after(b.startCalendar)) {
                    return 1;
                }
                return 0;
            }
            @Override
            public int compare(Schedule a, Schedule b) {
                return compareByStart(a, b);
            }
        });
        return !this.schedules.isEmpty();
    }

    /**
     * Destroy TSScheduleManager
     */
    public void destroy(Context context) {
        // The alarm is cancelled only when tracking should stop with the app; otherwise it stays
        // armed and can still fire ScheduleAlarmService after destroy.
        if (Settings.getStopOnTerminate()) {
            stop(context);
        }
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        // Clearing the instance makes the next getInstance build a manager with an empty cache and
        // a fresh EventBus registration.
        TSScheduleManager.instance = null;
    }
}
