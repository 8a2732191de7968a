package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * {@link Schedule} encapsulates the parsing of a given schedule entry.
 */
public class Schedule {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleEvent.d(ScheduleEvent.c("")));

    private List<Integer> days = new ArrayList<Integer>();
    public Calendar startCalendar;
    public Calendar endCalendar;

    public Schedule(String event) {
        parseSchedule(event);
    }

    /**
     * For a given schedule, it's time-components belong to a specific day.  But that day will usually not match "today".  In this method, we compare a given schedule with a target {@link Calendar} (ie: Today), and adjust the date part of the schedule to reflect the target-date (today)
     * @param calendar : todayCalendar
     */
    public void alignToDate(Calendar calendar) {
        startCalendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
        startCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        endCalendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
        endCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));

        // An end-time before the start-time means the schedule ends on the following day.
        if (endCalendar.before(startCalendar)) {
          endCalendar.add(Calendar.DATE, 1);
        }
    }

    /*
     * Parses the days-of-week and the start/end times of a schedule entry.
     */
    private void parseSchedule(String scheduleStr) {
        // Separate days-of-week portion from time-portion
        String[] parts = scheduleStr.split(ScheduleEvent.d(ScheduleEvent.c("")));
        // Is it a range type?
        if (parts[0].contains(ScheduleEvent.d(ScheduleEvent.c("")))) {
            // Yep, range type, separate it
            String[] range = parts[0].split(ScheduleEvent.d(ScheduleEvent.c("")));
            Integer start = Integer.parseInt(range[0]);
            Integer end = Integer.parseInt(range[1]);
            // Add each day in the given range to this schedule
            for (int i=start; i<= end; i++) {
                this.days.add(i);
            }
        } else {
            // Single-day or enumerated-days
            String[] singleDays = parts[0].split(ScheduleEvent.d(ScheduleEvent.c("")));
            for (int i=0; i<singleDays.length; i++) {
                this.days.add(Integer.parseInt(singleDays[i]));
            }
        }
        // Now need to split time-portion to build a startCalendar and endCalendar
        String[] times = parts[1].split(ScheduleEvent.d(ScheduleEvent.c("")));
        try {
            // times[0] is the start-time.
            this.startCalendar = Calendar.getInstance(Locale.US);
            this.startCalendar.setTime(dateFormat.parse(times[0]));
            // times[1] is the end-time.
            this.endCalendar = Calendar.getInstance(Locale.US);
            this.endCalendar.setTime(dateFormat.parse(times[1]));
        } catch (ParseException e) {
            TSLog.logger.error(TSLog.error(ScheduleEvent.d(ScheduleEvent.c("")) + parts[1]), e);
            throw new IllegalArgumentException(e);
        }
    }

    public Boolean containsDay(int day) {
        return this.days.contains(day);
    }

    @Override
    public String toString() {
        return ScheduleEvent.d(ScheduleEvent.c("")) + dateFormat.format(this.startCalendar.getTime()) + ScheduleEvent.d(ScheduleEvent.c("")) + dateFormat.format(this.endCalendar.getTime()) + ScheduleEvent.d(ScheduleEvent.c("")) + this.days + ScheduleEvent.d(ScheduleEvent.c(""));
    }
}
