package com.dorbefen.locationmanager.scheduler;

/**
 * Posted by ScheduleAlarmService when a schedule alarm has switched tracking on or off.
 * Its static helpers c and d stand for the code's hidden strings: nothing here decodes them, each returns its
 * argument unchanged.
 */
public class ScheduleEvent {
    /**
     * True when the alarm switched tracking on, false when it switched tracking off.
     */
    private final boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    static String c(String s) { return s; }

    static String d(String s) { return s; }
}
